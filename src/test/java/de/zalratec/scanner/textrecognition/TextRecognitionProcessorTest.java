/*
 * Feeds the text recognition processor three synthetic one-word results in a row on the same frame
 * and overlay, then checks which text it keeps as its first line. A shorter result whose box moved
 * only slightly must not replace the kept one. A result whose box moved further must replace it.
 */
package de.zalratec.scanner.textrecognition;

import static org.junit.Assert.assertEquals;

import android.graphics.Rect;

import com.google.firebase.ml.vision.text.FirebaseVisionText;

import de.zalratec.scanner.common.FrameMetadata;
import de.zalratec.scanner.common.GraphicOverlay;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The live scan keeps its best result while the text stays in place.
 */
@RunWith(RobolectricTestRunner.class)
public class TextRecognitionProcessorTest {

    /** One block of one line of one word, its box's top left corner at the given place. */
    private static FirebaseVisionText text(String word, int left, int top) {
        // Every box is 200 by 30 pixels, so the results differ only in their text and in where the
        // box sits.
        Rect box = new Rect(left, top, left + 200, top + 30);
        FirebaseVisionText.Line line = new FirebaseVisionText.Line(word, box,
                Collections.singletonList(new FirebaseVisionText.Element(word, box)));
        return new FirebaseVisionText(word, Collections.singletonList(
                new FirebaseVisionText.TextBlock(word, box, Collections.singletonList(line))));
    }

    @Test
    public void shorterTextReplacesTheKeptResultOnlyOnceItMoved() {
        TextRecognitionProcessor processor = new TextRecognitionProcessor();
        GraphicOverlay overlay = new GraphicOverlay(RuntimeEnvironment.getApplication(), null);
        FrameMetadata frame = new FrameMetadata(640, 480, 0);
        processor.onSuccess(null, text("Muster AG", 100, 100), frame, overlay);

        // This box is 10 to the right of and 10 above the first one, and its text is shorter, so
        // the earlier, longer text must stay.
        processor.onSuccess(null, text("Muster", 110, 90), frame, overlay);
        assertEquals("Muster AG", processor.getAllLines().get(0).getText());

        // This box is 60 above the first one, far enough that the new text replaces the kept one
        // even though it is shorter.
        processor.onSuccess(null, text("Beispiel", 100, 40), frame, overlay);
        assertEquals("Beispiel", processor.getAllLines().get(0).getText());
    }
}
