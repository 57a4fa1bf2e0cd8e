/*
 * Tests the lead detail and lead list screens for a signed-in user whose SmartStore "leads" soup
 * is seeded before each test with two synced leads, Max Meier at Acme and Eva Adler at Globex.
 * openDetail builds LeadDetail for an id and waits until the last-name field fits that id. stored
 * reads a record back from the soup so local flags can be checked. nextStarted and idle inspect
 * launched screens and run queued main-thread work. Tests that need org data, such as the
 * attachment check, create it through OrgTestSupport and mirror it into the soup.
 */
package de.zalratec.scanner.ui.salesforce;

import static de.zalratec.scanner.ui.salesforce.OrgTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.DragEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.salesforce.androidsdk.smartstore.store.QuerySpec;
import com.salesforce.androidsdk.smartstore.store.SmartStore;
import com.salesforce.androidsdk.smartsync.app.SmartSyncSDKManager;
import com.salesforce.androidsdk.ui.AccountSwitcherActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import de.zalratec.scanner.R;
import de.zalratec.scanner.ui.PremiumActivation;
import de.zalratec.scanner.utils.Preferences;

/**
 * Jobs 2, 5, 6 and 16 on the lead screens: the detail's ad, save rules, attachment, delete and
 * undelete, drag-swap and help dialog; the list's name filter, tap, menu and logout.
 */
@RunWith(RobolectricTestRunner.class)
public class LeadScreensTest {

    private Preferences preferences;
    private SmartStore store;

    @Before
    public void signInWithLeadsInStore() throws Exception {
        // These Preferences use the application context, so flags set here are read by the screens
        // under test.
        preferences = new Preferences(RuntimeEnvironment.getApplication());
        // The client is prepared first; the store is then taken for whichever user the SDK reports
        // as current.
        OrgTestSupport.client();
        SmartSyncSDKManager sdk = SmartSyncSDKManager.getInstance();
        sdk.setupUserStoreFromDefaultConfig();
        store = sdk.getSmartStore(sdk.getUserAccountManager().getCurrentUser());
        // Both seeded leads exist only in the local soup, not in the org.
        store.create("leads", lead("00Q000000000001AAA", "Max", "Meier", "Acme"));
        store.create("leads", lead("00Q000000000002AAA", "Eva", "Adler", "Globex"));
    }

    private static JSONObject lead(String id, String firstName, String lastName, String company) throws Exception {
        // Name is first name plus last name, the form the list shows and passes on. All four local
        // flags set to false mark the record as unchanged since the last sync.
        return new JSONObject().put("Id", id).put("Name", firstName + " " + lastName)
                .put("FirstName", firstName).put("LastName", lastName).put("Company", company)
                .put("__local__", false).put("__locally_created__", false)
                .put("__locally_updated__", false).put("__locally_deleted__", false);
    }

    private JSONObject stored(String id) throws Exception {
        // Looks up the soup entry id by the Id field, then retrieves that single entry.
        return store.retrieve("leads", store.lookupSoupEntryId("leads", "Id", id)).getJSONObject(0);
    }

    private static LeadDetail openDetail(String id) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LeadDetail.class).putExtra("object_id", id);
        final LeadDetail detail = Robolectric.buildActivity(LeadDetail.class, intent).setup().get();
        // Operator precedence makes this (!id.isEmpty()) == (length > 0). For "" it is true as
        // soon as the last name is empty, which is at once. For a seeded id it waits until the
        // stored last name has loaded.
        waitFor(() -> !id.isEmpty() == ((EditText) detail.findViewById(R.id.last_name_field)).length() > 0);
        return detail;
    }

    private static String nextStarted() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Returns only the class name, or null when nothing was started.
        return intent == null ? null : intent.getComponent().getClassName();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void detailShowsInterstitialUnlessPremium() throws Exception {
        openDetail("");
        // Without premium, the detail starts PremiumActivation, and this may happen later, so it
        // is polled.
        waitFor(() -> PremiumActivation.class.getName().equals(nextStarted()));

        preferences.setPremiumActivated(true);
        // With premium on, a second detail starts nothing once queued work has run.
        openDetail("");
        idle();
        assertNull(nextStarted());
    }

    @Test
    public void saveRefusesWithoutNamesOrCompany() throws Exception {
        LeadDetail detail = openDetail("");
        ((EditText) detail.findViewById(R.id.first_name_field)).setText("Anna");
        ((EditText) detail.findViewById(R.id.company_field)).setText("Acme");
        // The last name is still empty, so the save stops at the name check.
        shadowOf(detail).clickMenuItem(R.id.action_save);
        assertEquals(detail.getString(R.string.first_last_name_required), ShadowToast.getTextOfLatestToast());

        ((EditText) detail.findViewById(R.id.last_name_field)).setText("Berg");
        ((EditText) detail.findViewById(R.id.company_field)).setText("");
        // The names are now set but the company is blank, so the company check fires.
        shadowOf(detail).clickMenuItem(R.id.action_save);
        assertEquals(detail.getString(R.string.company_name_required), ShadowToast.getTextOfLatestToast());

        // Neither refusal closes the screen or adds a lead, so the store still holds only the two
        // seeded ones.
        assertFalse(detail.isFinishing());
        assertEquals(2, store.query(QuerySpec.buildAllQuerySpec("leads", "LastName", QuerySpec.Order.ascending, 10), 0).length());
    }

    @Test
    public void savedLeadGetsTheCardAttached() throws Exception {
        // The lead exists in the org under a real id and is mirrored into the soup, so the detail
        // loads it.
        String id = OrgTestSupport.create("Lead", LeadSyncTest.lead("Max", "Meier", "Acme"));
        store.create("leads", lead(id, "Max", "Meier", "Acme"));
        shadowOf(openDetail(id)).clickMenuItem(R.id.action_save);
        // The attachment appears asynchronously. The test waits for exactly one attachment, then
        // checks that its parent is the lead.
        waitFor(() -> OrgTestSupport.query("SELECT ParentId FROM Attachment").length() == 1);
        assertEquals(id, OrgTestSupport.query("SELECT ParentId FROM Attachment").getJSONObject(0).getString("ParentId"));
    }

    @Test
    public void deleteClosesNewLeadAsksFirstAndUndeleteDoesNot() throws Exception {
        // Turning help off keeps the help dialog from being the latest dialog when the delete
        // confirmation is read.
        preferences.setHelpOn(false);
        LeadDetail detail = openDetail("");
        // A new, unsaved lead is closed at once, with no question asked.
        detail.findViewById(R.id.delete_button).performClick();
        assertTrue(detail.isFinishing());

        detail = openDetail("00Q000000000001AAA");
        detail.findViewById(R.id.delete_button).performClick();
        idle();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(ask.isShowing());
        // Until the delete is confirmed, nothing is marked deleted.
        assertFalse(stored("00Q000000000001AAA").getBoolean("__locally_deleted__"));
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(stored("00Q000000000001AAA").getBoolean("__locally_deleted__"));
        assertTrue(detail.isFinishing());

        // Clears the dialog history, so the null check sees only dialogs from the reopened screen.
        ShadowAlertDialog.reset();
        detail = openDetail("00Q000000000001AAA");
        TextView button = detail.findViewById(R.id.delete_button);
        // The lead is now locally deleted, so the same button offers undelete, and that clears the
        // flag without asking.
        assertEquals(detail.getString(R.string.undelete), button.getText().toString());
        button.performClick();
        idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(stored("00Q000000000001AAA").getBoolean("__locally_deleted__"));
    }

    @Test
    public void helpDialogExplainsDragThatSwapsTwoFields() throws Exception {
        LeadDetail detail = openDetail("00Q000000000001AAA");
        // Help is on by default in this test, so opening a saved lead shows the help dialog first.
        AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(help.isShowing());
        assertEquals(detail.getString(R.string.finger_tap_help_message), shadowOf(help).getMessage().toString());
        help.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(help.isShowing());

        EditText company = detail.findViewById(R.id.company_field);
        EditText lastName = detail.findViewById(R.id.last_name_field);
        // A long click starts the drag from the company field; the drop carries the company view
        // as local state.
        company.performLongClick();
        lastName.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP)
                .setLocalState(company).setClipData(ClipData.newPlainText("text", "Acme")).build());
        // The drop swaps the two texts instead of copying one: Acme and Meier trade places.
        assertEquals("Meier", company.getText().toString());
        assertEquals("Acme", lastName.getText().toString());
    }

    @Test
    public void listFiltersByNameAndTapOpensTheLead() throws Exception {
        final LeadList list = Robolectric.buildActivity(LeadList.class).setup().get();
        final ListView listView = list.findViewById(R.id.list_view);
        // Both seeded leads must be loaded before filtering.
        waitFor(() -> listView.getAdapter().getCount() == 2);

        Toolbar toolbar = list.findViewById(R.id.toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
        // Upper-case MEI still matches Meier and nothing else.
        search.setQuery("MEI", false);
        waitFor(() -> listView.getAdapter().getCount() == 1);

        // Clicking row 0 opens the detail with the lead's id, full name and company as extras.
        listView.performItemClick(listView.getAdapter().getView(0, null, listView), 0, 0);
        Intent opened = shadowOf(list).getNextStartedActivity();
        assertEquals(LeadDetail.class.getName(), opened.getComponent().getClassName());
        assertEquals("00Q000000000001AAA", opened.getStringExtra("object_id"));
        assertEquals("Max Meier", opened.getStringExtra("object_name"));
        assertEquals("Acme", opened.getStringExtra("object_title"));

        // Add opens the detail with an empty id, which is the new-lead case.
        shadowOf(list).clickMenuItem(R.id.action_add);
        assertEquals("", shadowOf(list).getNextStartedActivity().getStringExtra("object_id"));
        shadowOf(list).clickMenuItem(R.id.action_switch_user);
        assertEquals(AccountSwitcherActivity.class.getName(), nextStarted());
    }

    @Test
    public void listLogoutAsksFirst() throws Exception {
        LeadList list = Robolectric.buildActivity(LeadList.class).setup().get();
        // The current user's access token identifies the session before logout.
        String session = sessionToken();
        shadowOf(list).clickMenuItem(R.id.action_logout);
        idle();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(ask.isShowing());
        // While the question is open, the session stays untouched.
        assertEquals(session, sessionToken());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The list rebuilds itself after the logout, which signs a user in with a new session.
        assertNotEquals(session, sessionToken());
    }

    private static String sessionToken() {
        return SmartSyncSDKManager.getInstance().getUserAccountManager().getCurrentUser().getAuthToken();
    }
}
