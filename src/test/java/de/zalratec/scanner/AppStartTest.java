/*
 * A Robolectric test that resolves the package's launch intent and builds the activity it names
 * through setup. It collects every visible, non-empty text on that screen and on any dialog
 * showing above it. The texts are printed as a readable dump of the start screen. The assertion
 * then requires the five button labels to be among them, in any order and next to any other texts.
 */
package de.zalratec.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import de.zalratec.scanner.ui.salesforce.SalesforceStart;

/**
 * Starts the app as its launcher does: the Application from the manifest, then the launcher
 * activity behind the sign-in stand-in. It prints the texts the screen shows, so it is also the
 * README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherOpensSalesforceStartWithItsButtons() {
        // The application object is created from the manifest, so this checks that the manifest
        // names MainApplication.
        assertTrue(RuntimeEnvironment.getApplication() instanceof MainApplication);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("de.zalratec.scanner");
        assertEquals(SalesforceStart.class.getName(), launch.getComponent().getClassName());

        Activity start = Robolectric.buildActivity(SalesforceStart.class, launch).setup().get();
        // Idling the main looper runs the work the activity posted during setup, such as showing a
        // dialog, before the screen is read.
        shadowOf(Looper.getMainLooper()).idle();

        List<String> texts = new ArrayList<>();
        collectTexts(start.getWindow().getDecorView(), texts);
        // Only the most recent dialog is read, and only while it is still showing, so a dismissed
        // dialog adds no texts.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            collectTexts(dialog.getWindow().getDecorView(), texts);
        }
        for (String text : texts) {
            System.out.println("[screen] " + text);
        }
        assertTrue(texts.containsAll(java.util.Arrays.asList("Scan business card", "Leads",
                "Contacts", "More scans", "More objects")));
    }

    private static void collectTexts(View view, List<String> texts) {
        // An invisible or gone view is skipped together with all its children, so hidden labels
        // never count toward the assertion.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
