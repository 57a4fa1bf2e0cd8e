/*
 * End-to-end Robolectric tests of scanning. Each test draws a business card with Java2D and either
 * turns it into an NV21 preview frame for the shadow camera or saves it as a PNG returned from the
 * picker, then confirms the scan. A lead scan must open LeadDetail with every card field as an
 * extra. An attach scan must upload the image, linked to the picked record in the org. A search
 * scan must list the record matching the ticked line. A last test checks that the camera opens
 * only with the permission and is released on pause.
 */
package de.zalratec.scanner.ui;

import static de.zalratec.scanner.ui.salesforce.OrgTestSupport.create;
import static de.zalratec.scanner.ui.salesforce.OrgTestSupport.query;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import de.zalratec.scanner.R;
import de.zalratec.scanner.ui.salesforce.IntelligentSelectionAvtivity;
import de.zalratec.scanner.ui.salesforce.LeadDetail;
import de.zalratec.scanner.ui.salesforce.ObjectSelector;
import de.zalratec.scanner.ui.salesforce.SalesforceStart;
import de.zalratec.scanner.ui.salesforce.SearchObjectResult;

/**
 * Scans a business card made for the run, from SalesforceStart's buttons: through the camera (the
 * test delivers the preview frames) or as a picked picture, in each of the three modes.
 */
@RunWith(RobolectricTestRunner.class)

public class ScanningTest {

    /** The card's lines, the company and the name set larger as on a real card. */
    private static final String[] CARD = {"Muster AG", "Max Mustermann", "Musterstr. 12",
            "10115 Berlin", "Tel: +49 30 1234567", "max@example.de", "www.example.de"};
    /**
     * There is one size, in points, for each CARD line; card() indexes this array by line number,
     * so a lines array of more than seven entries would run past its end.
     */
    private static final int[] FONT_SIZES = {56, 48, 36, 36, 36, 36, 36};

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Both permissions are granted before every test, so the activities can open the camera
        // and read picked files; the last test revokes the camera permission again.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Robolectric reports no cameras unless one is added, so a back-facing camera is
        // registered at index 0.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
    }

    @Test
    public void liveScanOpensLeadDetailFilledFromTheCard() throws Exception {
        SalesforceStart start = Robolectric.buildActivity(SalesforceStart.class).setup().get();
        // This button starts LivePreviewActivity for a lead scan; scanCard takes that intent and
        // delivers the frame.
        start.findViewById(R.id.scanner).performClick();
        LivePreviewActivity live = scanCard(start);

        live.findViewById(R.id.live_preview_confirm).performClick();
        assertIsTheCardsLead(started(live, LeadDetail.class));
    }

    @Test
    public void pickedPictureOpensLeadDetailFilledFromTheCard() throws Exception {
        SalesforceStart start = Robolectric.buildActivity(SalesforceStart.class).setup().get();
        start.findViewById(R.id.scanner).performClick();
        LivePreviewActivity live = Robolectric.buildActivity(LivePreviewActivity.class,
                started(start, LivePreviewActivity.class)).setup().get();
        live.findViewById(R.id.live_preview_still_image).performClick();
        StillImageActivity still = Robolectric.buildActivity(StillImageActivity.class,
                started(live, StillImageActivity.class)).setup().get();

        // StillImageActivity asks for a picture as soon as it opens; the test takes that request
        // and answers it itself instead of showing a real picker.
        Intent pick = shadowOf(still).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        View overlay = still.findViewById(R.id.still_image_overlay);
        // A first pick with more text must not stay in place of the second.
        pick(still, pick, new String[] {"Beispiel AG", "Erika Beispielfrau", "Beispielweg 345",
                "80331 Hamburg", "Tel: +49 40 7654321", "erika@beispiel-example.de", "www.beispiel-example.de"});
        // The first card's text must be drawn before the second pick, so the second result has
        // something to replace.
        waitFor(() -> drawnTexts(overlay).contains("Beispielfrau"));
        still.findViewById(R.id.still_image_pick).performClick();
        // Picking again issues a new request for a result, and the card is the answer to that
        // request.
        pick(still, shadowOf(still).getNextStartedActivityForResult().intent, CARD);
        waitFor(() -> drawnTexts(overlay).contains("Mustermann"));

        still.findViewById(R.id.still_image_confirm).performClick();
        assertIsTheCardsLead(started(still, LeadDetail.class));
    }

    @Test
    public void scanOfAPickedRecordIsUploadedAndLinkedToIt() throws Exception {
        // The account is created in the org first; its id is what the uploaded document must be
        // linked to and what the return URL must end with.
        String accountId = create("Account", Collections.<String, Object>singletonMap("Name", "Muster AG"));
        SalesforceStart start = Robolectric.buildActivity(SalesforceStart.class).setup().get();
        start.findViewById(R.id.more_scanning).performClick();
        Activity selection = Robolectric.buildActivity(IntelligentSelectionAvtivity.class,
                started(start, IntelligentSelectionAvtivity.class)).setup().get();
        selection.findViewById(R.id.attach_scan_button).performClick();
        ObjectSelector selector = Robolectric.buildActivity(ObjectSelector.class,
                started(selection, ObjectSelector.class)).setup().get();
        ((EditText) selector.findViewById(R.id.search_name)).setText("Muster");
        ListView records = selector.findViewById(android.R.id.list);
        // The selector searches as the name is typed; exactly one match must appear before it is
        // tapped.
        waitFor(() -> records.getAdapter().getCount() == 1);
        shadowOf(records).performItemClick(0);
        LivePreviewActivity live = scanCard(selector);

        live.findViewById(R.id.live_preview_confirm).performClick();
        // The snackbar only appears after the upload has finished, so the test polls for its text
        // view.
        waitFor(() -> live.findViewById(android.support.design.R.id.snackbar_text) != null);
        assertEquals(app.getString(R.string.success_add_intelligent_scan_object), ((TextView) live
                .findViewById(android.support.design.R.id.snackbar_text)).getText().toString());
        // Exactly one ContentDocumentLink must point at the account. That document's version must
        // hold the recognised text in Description and the image in VersionData.
        JSONArray links = query("SELECT ContentDocumentId FROM ContentDocumentLink WHERE LinkedEntityId = '"
                + accountId + "'");
        assertEquals(1, links.length());
        JSONObject version = query("SELECT Description, VersionData FROM ContentVersion WHERE ContentDocumentId = '"
                + links.getJSONObject(0).getString("ContentDocumentId") + "'").getJSONObject(0);
        assertTrue(version.getString("Description").contains("Max Mustermann"));
        assertTrue(version.getString("VersionData").startsWith("iVBORw0KGgo")); // a PNG

        // The snackbar action opens the record in the web view, and its URL must end with the
        // account id as the return target.
        live.findViewById(android.support.design.R.id.snackbar_action).performClick();
        assertTrue(started(live, WebviewActivity.class).getStringExtra("urlNavigateTo")
                .endsWith("&retURL=%2F" + accountId));
    }

    @Test
    public void scanSearchesRecordsByTheTickedLines() throws Exception {
        String accountId = create("Account", Collections.<String, Object>singletonMap("Name", "Muster AG"));
        SalesforceStart start = Robolectric.buildActivity(SalesforceStart.class).setup().get();
        start.findViewById(R.id.more_scanning).performClick();
        Activity selection = Robolectric.buildActivity(IntelligentSelectionAvtivity.class,
                started(start, IntelligentSelectionAvtivity.class)).setup().get();
        selection.findViewById(R.id.search_by_scan_button).performClick();
        LivePreviewActivity live = scanCard(selection);

        live.findViewById(R.id.live_preview_confirm).performClick();
        Intent resultIntent = started(live, SearchObjectResult.class);
        // ALL_ITEMS holds every recognised line; containsAll allows extra lines, but each card
        // line must appear whole.
        List<String> lines = Arrays.asList(resultIntent.getStringArrayExtra(SearchObjectResult.ALL_ITEMS));
        assertTrue(lines.toString(), lines.containsAll(Arrays.asList(CARD)));
        SearchObjectResult result = Robolectric.buildActivity(SearchObjectResult.class, resultIntent)
                .setup().get();
        // Idling lets SearchObjectResult show its line-choice dialog, which is then found by the
        // fragment tag "dialog".
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) result.getFragmentManager()
                .findFragmentByTag("dialog")).getDialog();
        // The item index comes from ALL_ITEMS, so the dialog must list the lines in that same
        // order; only the company line is ticked.
        shadowOf(dialog.getListView()).performItemClick(lines.indexOf("Muster AG"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ListView records = result.findViewById(android.R.id.list);
        // Exactly one record must match the ticked line.
        waitFor(() -> records.getAdapter().getCount() == 1);

        shadowOf(records).performItemClick(0);
        assertTrue(started(result, WebviewActivity.class).getStringExtra("urlNavigateTo")
                .endsWith("&retURL=%2F" + accountId));
    }

    @Test
    public void cameraRunsOnlyWithThePermissionAndWhileResumed() {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        // With the camera permission denied, setup must request it and leave the camera field
        // null.
        ActivityController<LivePreviewActivity> controller = Robolectric.buildActivity(
                LivePreviewActivity.class, new Intent().putExtra("LeadScanning", true)).setup();
        assertNull(controller.get().camera);
        assertEquals(Manifest.permission.CAMERA,
                shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Pausing and then resuming checks the permission again, and it is granted now, so resume
        // must open the camera and start the preview.
        controller.pause().resume();
        // The camera is held in a local variable so its shadow can still confirm the release after
        // pause clears the field.
        Camera camera = controller.get().camera;
        assertTrue(shadowOf(camera).isPreviewing());
        controller.pause();
        assertTrue(shadowOf(camera).isReleased());
        assertNull(controller.get().camera);
    }

    /**
     * Opens the live preview that the activity started and plays the camera's part: one preview
     * frame of the card, at the camera's preview size. Returns once the words are drawn.
     */
    private LivePreviewActivity scanCard(Activity from) throws Exception {
        LivePreviewActivity live = Robolectric.buildActivity(LivePreviewActivity.class,
                started(from, LivePreviewActivity.class)).setup().get();
        // The frame is built at the preview size the activity configured, so its byte count
        // matches what the preview callback expects.
        Camera.Size size = live.camera.getParameters().getPreviewSize();
        shadowOf(live.camera).invokePreviewCallback(nv21Frame(size.width, size.height));
        View overlay = live.findViewById(R.id.live_preview_overlay);
        // Words from the name line and the postal code line show that recognition of this frame
        // has been drawn.
        waitFor(() -> drawnTexts(overlay).containsAll(Arrays.asList("Max", "Mustermann", "10115")));
        return live;
    }

    private static void pick(StillImageActivity still, Intent pick, String[] lines) throws Exception {
        // The PNG is written to a temporary file and returned as a file URI in the picker's result
        // intent.
        File png = File.createTempFile("card", ".png");
        ImageIO.write(card(lines), "png", png);
        shadowOf(still).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
    }

    private static void assertIsTheCardsLead(Intent detail) {
        assertEquals("Muster AG", detail.getStringExtra("Company"));
        assertEquals("Max", detail.getStringExtra("FirstName"));
        assertEquals("Mustermann", detail.getStringExtra("LastName"));
        assertEquals("Musterstr. 12", detail.getStringExtra("Street"));
        assertEquals("10115", detail.getStringExtra("PostalCode"));
        assertEquals("Berlin", detail.getStringExtra("City"));
        // The phone number comes back with the "Tel:" label and its spaces removed, and the postal
        // code and city are split from one line.
        assertEquals("+49301234567", detail.getStringExtra("Phone"));
        assertEquals("max@example.de", detail.getStringExtra("Email"));
        assertEquals("www.example.de", detail.getStringExtra("Website"));
    }

    /** A card with the given lines, 1000 x 600, black DejaVu Sans on white. */
    private static BufferedImage card(String[] lines) {
        // A 1000 by 600 card has the 5:3 shape that nv21Frame keeps when it scales the card to the
        // frame's width.
        BufferedImage card = new BufferedImage(1000, 600, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = card.createGraphics();
        g.setColor(java.awt.Color.WHITE);
        g.fillRect(0, 0, 1000, 600);
        g.setColor(java.awt.Color.BLACK);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        int y = 20;
        for (int i = 0; i < lines.length; i++) {
            g.setFont(new Font("DejaVu Sans", Font.PLAIN, FONT_SIZES[i]));
            // Each line advances the baseline by 1.5 times its font size, so the baselines fall at
            // 104, 176, 230, 284, 338, 392 and 446, all within the 600-pixel height.
            y += FONT_SIZES[i] * 3 / 2;
            g.drawString(lines[i], 60, y);
        }
        g.dispose();
        return card;
    }

    /** The card filling the width of a camera frame, as NV21: Y is the grey level, U and V 128. */
    private static byte[] nv21Frame(int width, int height) {
        BufferedImage frame = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = frame.createGraphics();
        g.setColor(java.awt.Color.WHITE);
        g.fillRect(0, 0, width, height);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        // The card is scaled to the frame's full width with its 5:3 shape kept and is centred
        // vertically; a 640 by 480 frame, for example, gets a card 384 high starting at y 48.
        int cardHeight = width * 600 / 1000;
        g.drawImage(card(CARD), 0, (height - cardHeight) / 2, width, cardHeight, null);
        g.dispose();
        // NV21 is a full-size Y plane followed by interleaved V and U samples at quarter
        // resolution, width*height*3/2 bytes in all; 128 in every chroma byte means no colour.
        byte[] nv21 = new byte[width * height * 3 / 2];
        Arrays.fill(nv21, width * height, nv21.length, (byte) 128);
        for (int i = 0; i < width * height; i++) {
            int rgb = frame.getRGB(i % width, i / width);
            // Y uses the luma weights 0.299, 0.587 and 0.114, scaled by 1000. White gives
            // 255*1000/1000 = 255, stored as byte -1 and read back as unsigned 255.
            nv21[i] = (byte) ((((rgb >> 16) & 0xff) * 299 + ((rgb >> 8) & 0xff) * 587 + (rgb & 0xff) * 114) / 1000);
        }
        return nv21;
    }

    /** The texts the overlay draws. */
    private static List<String> drawnTexts(View overlay) {
        final List<String> texts = new ArrayList<>();
        // The overlay draws onto a 1 by 1 canvas whose drawText only records the string, so the
        // test reads the texts that would be shown without rendering them.
        overlay.draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
            }
        });
        return texts;
    }

    /** The next activity started for the given class; others started meanwhile are passed over. */
    private static Intent started(Activity activity, Class<?> type) {
        // Started intents are consumed in order; those for other classes, and those with no
        // component, are skipped and are lost to later calls.
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
                return intent;
            }
        }
        throw new AssertionError(type.getSimpleName() + " was not started");
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls for up to 60 seconds. Each round idles the main looper so posted results are
        // delivered, then sleeps 50 ms so work on other threads can progress.
        for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("Timed out");
    }
}
