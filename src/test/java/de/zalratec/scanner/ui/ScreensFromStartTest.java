/*
 * Drives the start screen and the screens it opens under Robolectric, checking each one by the
 * intents it starts, the views it shows and the SDK, preference and consent state it leaves
 * behind. The helpers run queued main-looper work and pop started-activity intents from the
 * application shadow. start() builds SalesforceStart and empties that intent queue, so each later
 * nextStarted() sees only intents caused by the test's own clicks. Screens reached by a click are
 * then built from the captured intent, so they get the extras the real launch would carry.
 */
package de.zalratec.scanner.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Switch;
import android.widget.TextView;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.salesforce.androidsdk.accounts.UserAccount;
import com.salesforce.androidsdk.app.SalesforceSDKManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import de.zalratec.scanner.R;
import de.zalratec.scanner.push.MyPushNotificationInterface;
import de.zalratec.scanner.ui.salesforce.IntelligentSelectionAvtivity;
import de.zalratec.scanner.ui.salesforce.LeadDetail;
import de.zalratec.scanner.ui.salesforce.ObjectSelector;
import de.zalratec.scanner.ui.salesforce.SalesforceStart;
import de.zalratec.scanner.ui.salesforce.SearchObjectResult;
import de.zalratec.scanner.utils.NativeKeyImpl;
import de.zalratec.scanner.utils.Preferences;

/**
 * Jobs 1, 11, 14, 15 and 16 from the start screen: the app's start, more objects, more scans,
 * settings, the premium purchase and logout from the record screens.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensFromStartTest {

    /**
     * Runs the tasks waiting on the main looper, so posted UI work such as toasts and dialogs
     * happens before the assertions read it.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Pops the oldest unread activity intent from the application shadow, or returns null when
     * none is left; each call consumes one intent.
     */
    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static SalesforceStart start() {
        // setup() drives the activity through create, start and resume, then idle() runs whatever
        // those callbacks posted.
        SalesforceStart start = Robolectric.buildActivity(SalesforceStart.class).setup().get();
        idle();
        // Each call removes one intent, so the loop ends once the queue is empty.
        while (nextStarted() != null) {
            // Drops what the start screen opened by itself.
        }
        return start;
    }

    @Test
    public void appStartsSdkAndStartScreenAsksForPermissions() {
        // The SDK must already be configured before any screen starts, with the app's key
        // implementation and push receiver.
        SalesforceSDKManager sdk = SalesforceSDKManager.getInstance();
        assertTrue(sdk.getKeyImpl() instanceof NativeKeyImpl);
        assertTrue(sdk.getPushNotificationReceiver() instanceof MyPushNotificationInterface);

        SalesforceStart start = start();
        // Both permissions are requested together in one call, camera first.
        String[] asked = shadowOf(start).getLastRequestedPermission().requestedPermissions;
        assertEquals(java.util.Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                java.util.Arrays.asList(asked));
        // Request code 1 with both answers denied must make the screen show the
        // permissions-required toast.
        start.onRequestPermissionsResult(1, asked,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals(start.getString(R.string.permissions_are_required), ShadowToast.getTextOfLatestToast());

        // Storage alone is not enough: the camera is still asked for.
        shadowOf(start.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A fresh start screen with only storage granted still records a permission request.
        assertNotNull(shadowOf(start()).getLastRequestedPermission());
    }

    @Test
    public void moreObjectsOpensOrgSignedInThroughFrontdoor() {
        SalesforceStart start = start();
        start.findViewById(R.id.more_objects).performClick();
        Intent web = nextStarted();
        assertEquals(WebviewActivity.class.getName(), web.getComponent().getClassName());

        UserAccount user = SalesforceSDKManager.getInstance().getUserAccountManager().getCurrentUser();
        // The expected URL is the instance server, then /secur/frontdoor.jsp?sid=, then the
        // current user's access token, so the page opens with the session already attached.
        String url = user.getInstanceServer() + "/secur/frontdoor.jsp?sid=" + user.getAuthToken();
        // The web screen is built from the captured intent, so it sees the extras the start screen
        // put in.
        WebviewActivity webview = Robolectric.buildActivity(WebviewActivity.class, web).setup().get();
        WebView view = webview.findViewById(R.id.webview);
        assertEquals(url, shadowOf(view).getLastLoadedUrl());
        assertTrue(view.getSettings().getJavaScriptEnabled());
    }

    @Test
    public void moreScansLeadsToAttachOrSearchByScan() {
        SalesforceStart start = start();
        start.findViewById(R.id.more_scanning).performClick();
        Intent more = nextStarted();
        assertEquals(IntelligentSelectionAvtivity.class.getName(), more.getComponent().getClassName());

        // Two buttons on this screen: attaching a scan opens ObjectSelector, and searching by scan
        // opens the live preview.
        IntelligentSelectionAvtivity selection = Robolectric.buildActivity(IntelligentSelectionAvtivity.class, more).setup().get();
        selection.findViewById(R.id.attach_scan_button).performClick();
        assertEquals(ObjectSelector.class.getName(), nextStarted().getComponent().getClassName());
        selection.findViewById(R.id.search_by_scan_button).performClick();
        Intent scan = nextStarted();
        assertEquals(LivePreviewActivity.class.getName(), scan.getComponent().getClassName());
        // The search path is told apart by this boolean extra, which must be true rather than the
        // false default.
        assertTrue(scan.getBooleanExtra("ReverseSobjectIntelligentScanning", false));
    }

    @Test
    public void settingsTurnHelpOffAndAskForConsentAgain() {
        // A prior consent answer is recorded before the start screen exists.
        ConsentInformation.getInstance(RuntimeEnvironment.getApplication()).setConsentStatus(ConsentStatus.PERSONALIZED);
        SalesforceStart start = start();
        // The settings screen opens from an options menu item, not from a button.
        shadowOf(start).clickMenuItem(R.id.config);
        Intent config = nextStarted();
        assertEquals(ConfigActivity.class.getName(), config.getComponent().getClassName());
        ConfigActivity settings = Robolectric.buildActivity(ConfigActivity.class, config).setup().get();

        Switch help = settings.findViewById(R.id.help_switch);
        // Help starts on, so one click turns it off.
        assertTrue(help.isChecked());
        help.performClick();
        // The switch writes the value to Preferences, so a new Preferences on the same context
        // reads it as off.
        assertFalse(new Preferences(settings).isHelpOn());
        // Clears the dialog history, so the null check below sees only what LeadDetail shows.
        ShadowAlertDialog.reset();
        Robolectric.buildActivity(LeadDetail.class).setup();
        idle();
        // With help off, opening a lead detail must show no dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        settings.findViewById(R.id.change_consent_button).performClick();
        idle();
        // A second idle lets work queued during the first pass run before the consent form is
        // read.
        idle();
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(form.isShowing());
        // The form's message must include the privacy URL taken from resources.
        assertTrue(shadowOf(form).getMessage().toString().contains(settings.getString(R.string.fest_privacy_url)));
    }

    @Test
    public void premiumSaysBillingUnavailableAndStaysOff() {
        PremiumActivation premium = Robolectric.buildActivity(PremiumActivation.class).setup().get();
        idle();
        TextView status = premium.findViewById(R.id.premium_status);
        // In this environment the screen must show the billing-unavailable text, disable the buy
        // button and leave the premium flag off.
        assertEquals(premium.getString(R.string.billing_unavailable), status.getText().toString());
        assertFalse(premium.findViewById(R.id.buy_premium_button).isEnabled());
        assertFalse(new Preferences(premium).isPremiumActivated());
    }

    @Test
    public void recordScreensLogOutFromTheirMenus() {
        // Logout is checked on two record screens through the same menu id. Each screen must
        // finish and leave no current account.
        ObjectSelector selector = Robolectric.buildActivity(ObjectSelector.class).setup().get();
        shadowOf(selector).clickMenuItem(R.id.logout);
        assertTrue(selector.isFinishing());
        assertNull(SalesforceSDKManager.getInstance().getUserAccountManager().getCurrentAccount());

        // SearchObjectResult gets one result name under ALL_ITEMS, so it has an item to set up
        // with.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchObjectResult.class)
                .putExtra(SearchObjectResult.ALL_ITEMS, new String[]{"Acme"});
        SearchObjectResult result = Robolectric.buildActivity(SearchObjectResult.class, intent).setup().get();
        shadowOf(result).clickMenuItem(R.id.logout);
        assertTrue(result.isFinishing());
        assertNull(SalesforceSDKManager.getInstance().getUserAccountManager().getCurrentAccount());
    }
}
