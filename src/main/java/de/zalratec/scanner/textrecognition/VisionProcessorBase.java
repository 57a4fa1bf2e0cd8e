package de.zalratec.scanner.textrecognition;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import com.google.firebase.ml.vision.common.FirebaseVisionImageMetadata;

import de.zalratec.scanner.common.FrameMetadata;
import de.zalratec.scanner.common.GraphicOverlay;

import java.nio.ByteBuffer;

/**
 * Base for processors that run a vision detector on camera frames or still pictures and draw the
 * results on a GraphicOverlay. The detector's task completes in the background; its listeners, and
 * so onSuccess and onFailure, run on the main thread.
 *
 * @param <T> The type of the detected result.
 */
public abstract class VisionProcessorBase<T> {

  /**
   * True while a camera frame is being detected. Frames that arrive meanwhile are dropped, so the
   * detector never falls behind the camera.
   */
  private boolean processing = false;

  /**
   * Runs the detector on an NV21 camera frame. On success the frame, turned upright, is handed to
   * onSuccess as a bitmap.
   */
  public void process(final byte[] data, final FrameMetadata frameMetadata,
      final GraphicOverlay graphicOverlay) {
    if (processing) {
      return;
    }
    processing = true;
    FirebaseVisionImageMetadata metadata = new FirebaseVisionImageMetadata.Builder()
        .setWidth(frameMetadata.getWidth())
        .setHeight(frameMetadata.getHeight())
        .setFormat(FirebaseVisionImageMetadata.IMAGE_FORMAT_NV21)
        .setRotation(frameMetadata.getRotation())
        .build();
    detect(FirebaseVisionImage.fromByteBuffer(ByteBuffer.wrap(data), metadata), data,
        frameMetadata, graphicOverlay);
  }

  /**
   * Runs the detector on an upright picture. onSuccess gets no image, since the caller shows the
   * picture itself.
   */
  public void process(Bitmap bitmap, GraphicOverlay graphicOverlay) {
    detect(FirebaseVisionImage.fromBitmap(bitmap), null,
        new FrameMetadata(bitmap.getWidth(), bitmap.getHeight(), 0), graphicOverlay);
  }

  private void detect(FirebaseVisionImage image, @Nullable final byte[] frame,
      final FrameMetadata frameMetadata, final GraphicOverlay graphicOverlay) {
    detectInImage(image)
        .addOnSuccessListener(new OnSuccessListener<T>() {
          @Override
          public void onSuccess(T results) {
            processing = false;
            // The results' coordinates refer to the upright image, which is turned on its side
            // for a rotation of 90 or 270 degrees.
            boolean sideways = frameMetadata.getRotation() % 2 == 1;
            graphicOverlay.setImageSourceInfo(
                sideways ? frameMetadata.getHeight() : frameMetadata.getWidth(),
                sideways ? frameMetadata.getWidth() : frameMetadata.getHeight());
            Bitmap image = frame == null ? null : toUprightBitmap(frame, frameMetadata);
            VisionProcessorBase.this.onSuccess(image, results, frameMetadata, graphicOverlay);
          }
        })
        .addOnFailureListener(new OnFailureListener() {
          @Override
          public void onFailure(@NonNull Exception e) {
            processing = false;
            VisionProcessorBase.this.onFailure(e);
          }
        });
  }

  /**
   * Converts an NV21 frame to an ARGB bitmap and turns it clockwise by the frame's rotation. In
   * NV21 the Y plane (one byte a pixel) is followed by interleaved V and U bytes, one pair for
   * each 2x2 block of pixels.
   */
  private static Bitmap toUprightBitmap(byte[] nv21, FrameMetadata frameMetadata) {
    int width = frameMetadata.getWidth();
    int height = frameMetadata.getHeight();
    int[] argb = new int[width * height];
    for (int row = 0; row < height; row++) {
      for (int col = 0; col < width; col++) {
        int y = nv21[row * width + col] & 0xff;
        int uv = width * height + (row / 2) * width + (col & ~1);
        int v = (nv21[uv] & 0xff) - 128;
        int u = (nv21[uv + 1] & 0xff) - 128;
        int r = clamp(y + Math.round(1.402f * v));
        int g = clamp(y - Math.round(0.344f * u + 0.714f * v));
        int b = clamp(y + Math.round(1.772f * u));
        argb[row * width + col] = 0xff000000 | (r << 16) | (g << 8) | b;
      }
    }
    Bitmap bitmap = Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
    if (frameMetadata.getRotation() == 0) {
      return bitmap;
    }
    Matrix matrix = new Matrix();
    matrix.postRotate(frameMetadata.getRotation() * 90);
    return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
  }

  private static int clamp(int value) {
    return Math.max(0, Math.min(255, value));
  }

  /** Releases the detector. */
  public abstract void stop();

  protected abstract Task<T> detectInImage(FirebaseVisionImage image);

  /**
   * Called on the main thread with the detector's results.
   *
   * @param originalCameraImage the upright camera frame, or null for a still picture
   */
  protected abstract void onSuccess(
      @Nullable Bitmap originalCameraImage,
      @NonNull T results,
      @NonNull FrameMetadata frameMetadata,
      @NonNull GraphicOverlay graphicOverlay);

  protected abstract void onFailure(@NonNull Exception e);
}
