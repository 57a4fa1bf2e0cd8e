/*
 * Runs on-device text recognition on camera frames and keeps one stored "best" result. A new
 * result replaces it unless the new one has no more text and its first block lies within 35 of the
 * stored first block in both top and left. onSuccess clears the overlay, adds the camera image,
 * then adds a TextGraphic for every element of the chosen result while copying its lines into a
 * list that getAllLines returns. bestBitmap is the frame paired with the stored result, read
 * through getBestBitmap; stop closes the recognizer.
 */
package de.zalratec.scanner.textrecognition;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.firebase.ml.vision.FirebaseVision;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import com.google.firebase.ml.vision.text.FirebaseVisionText;
import com.google.firebase.ml.vision.text.FirebaseVisionTextRecognizer;

import de.zalratec.scanner.common.CameraImageGraphic;
import de.zalratec.scanner.common.FrameMetadata;
import de.zalratec.scanner.common.GraphicOverlay;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Processor for text recognition. */
public class TextRecognitionProcessor extends VisionProcessorBase<FirebaseVisionText> {

  private static final String TAG = "TextRecProc";

  /**
   * Updated only when a new result is accepted and its frame is non-null, so after a result from a
   * null-image frame this still holds an older frame; setBestBitmap lets callers replace it.
   */
  Bitmap bestBitmap;

  /**
   * Cleared and refilled on every onSuccess, and getAllLines hands out this same list, so callers
   * holding it see later frames' lines.
   */
  public List<FirebaseVisionText.Line> lines = new ArrayList<>();

  /**
   * Null until the first success, so the first result is always accepted.
   */
  public FirebaseVisionText bestResults = null;

  /**
   * One recognizer per processor; stop closes it, and detectInImage keeps using this same
   * instance.
   */
  private final FirebaseVisionTextRecognizer detector = FirebaseVision.getInstance().getOnDeviceTextRecognizer();

  @Override
  public void stop() {
    try {
      detector.close();
    } catch (IOException e) {
      Log.e(TAG, "Exception thrown while trying to close Text Detector: " + e);
    }
  }

  @Override
  protected Task<FirebaseVisionText> detectInImage(FirebaseVisionImage image) {
    return detector.processImage(image);
  }

  @Override
  protected void onSuccess(
          @Nullable Bitmap originalCameraImage,
          @NonNull FirebaseVisionText results,
          @NonNull FrameMetadata frameMetadata,
          @NonNull GraphicOverlay graphicOverlay) {
    graphicOverlay.clear();
    // Cleared before the result is chosen, so the list always matches the result drawn in this
    // call.
    lines.clear();

    // Keep the previous result if the new one has no more text and its first block has not moved much.
    boolean useNewResult = true;
    // The offsets count in either direction. Example: previous top 100 and new top 40 or 140 are
    // 60 or 40 apart, more than 35, so the new result is taken. A result with no blocks throws at
    // get(0), the empty catch swallows it, and the new result is used.
    try {
      if (bestResults != null && results.getText().length() <= bestResults.getText().length()) {
        if (Math.abs(results.getTextBlocks().get(0).getBoundingBox().top - bestResults.getTextBlocks().get(0).getBoundingBox().top) <= 35) {
          if (Math.abs(results.getTextBlocks().get(0).getBoundingBox().left - bestResults.getTextBlocks().get(0).getBoundingBox().left) <= 35) {
            useNewResult = false;
          }
        }
      }
    } catch (Exception e) {
    }
    if (!useNewResult) {
      // The stored result is drawn again, over the current frame's image.
      results = bestResults;
    } else {
      bestResults = results;
      if (originalCameraImage != null) {
        bestBitmap = originalCameraImage;
      }
    }

    CameraImageGraphic imageGraphic = new CameraImageGraphic(graphicOverlay, originalCameraImage);
    graphicOverlay.add(imageGraphic);


    List<FirebaseVisionText.TextBlock> blocks = results.getTextBlocks();
    for (int i = 0; i < blocks.size(); i++) {
      // This local shadows the field, which is why the append below goes through this.lines.
      List<FirebaseVisionText.Line> lines = blocks.get(i).getLines();
      for (int j = 0; j < lines.size(); j++) {
        this.lines.add(lines.get(j));
        List<FirebaseVisionText.Element> elements = lines.get(j).getElements();
        for (int k = 0; k < elements.size(); k++) {
          GraphicOverlay.Graphic textGraphic = new TextGraphic(graphicOverlay, elements.get(k));
          graphicOverlay.add(textGraphic);
        }
      }
    }
    // postInvalidate requests a redraw and may be called off the UI thread.
    graphicOverlay.postInvalidate();
  }

  public List<FirebaseVisionText.Line> getAllLines() {
    return lines;
  }

  public Bitmap getBestBitmap() {
    return bestBitmap;
  }

  public void setBestBitmap(Bitmap bi){ bestBitmap = bi;}

  @Override
  protected void onFailure(@NonNull Exception e) {
    // Only logged; the overlay, lines and stored result stay as they were.
    Log.w(TAG, "Text detection failed." + e);
  }
}
