/*
 * Checks the start screen's ad flow. On a first start a consent dialog shows a link to the privacy
 * policy, and its "Ad-free version" button opens PremiumActivation. The next start opens
 * PremiumActivation without a click from the test. startedScreens() drains Robolectric's queue of
 * started activities, so each call reports only screens started since the one before. Tests call
 * it just before an action to clear earlier starts.
 */
package de.zalratec.scanner.ui.salesforce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import de.zalratec.scanner.R;
import de.zalratec.scanner.ui.PremiumActivation;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Jobs 1, 2 and 14 at the start screen: the ad consent form and the interstitial.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAdsAndConsentTest {

    /**
     * Runs the tasks now queued on the main looper. Work posted later needs another call.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Names of the screens started since the last call. */
    private static List<String> startedScreens() {
        List<String> screens = new ArrayList<>();
        Intent intent;
        // getNextStartedActivity removes each intent it returns, which is what limits a call to
        // new starts.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            // Intents without a component are recorded by their toString, so the lists can also
            // hold implicit starts.
            screens.add(intent.getComponent() != null ? intent.getComponent().getClassName() : intent.toString());
        }
        return screens;
    }

    @Test
    public void firstStartAsksForConsentAndAdFreeOpensPremium() {
        SalesforceStart start = Robolectric.buildActivity(SalesforceStart.class).setup().get();
        // The dialog appears after some main-looper work, so the loop idles up to 50 times until
        // one shows.
        for (int i = 0; i < 50 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            idle();
        }
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(form);
        assertTrue(form.isShowing());
        // The dialog's message must contain the privacy policy URL string resource.
        assertTrue(shadowOf(form).getMessage().toString().contains(start.getString(R.string.fest_privacy_url)));
        // Drains the screens started so far, so the later assert sees only what the button starts.
        startedScreens();

        assertEquals("Ad-free version", form.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        form.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();

        assertFalse(form.isShowing());
        // The button starts exactly one screen, PremiumActivation, and the dialog closes.
        assertEquals(List.of(PremiumActivation.class.getName()), startedScreens());
    }

    @Test
    public void interstitialOnEveryOtherStartClosesIntoPremium() {
        ActivityController<SalesforceStart> first = Robolectric.buildActivity(SalesforceStart.class).setup();
        idle();
        // The first start must not open PremiumActivation.
        assertFalse(startedScreens().contains(PremiumActivation.class.getName()));
        // Destroys the first screen so the next build counts as a separate start.
        first.pause().stop().destroy();

        Robolectric.buildActivity(SalesforceStart.class).setup();
        boolean premiumOpened = false;
        // Idles up to 50 times, checking after each for PremiumActivation among the newly started
        // screens. The test clicks nothing.
        for (int i = 0; i < 50 && !premiumOpened; i++) {
            idle();
            premiumOpened = startedScreens().contains(PremiumActivation.class.getName());
        }
        assertTrue(premiumOpened);
    }
}
