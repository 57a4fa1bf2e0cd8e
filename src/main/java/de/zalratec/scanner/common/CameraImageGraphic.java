package de.zalratec.scanner.common;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;

/**
 * Draws the camera frame under the other graphics, fitted to the overlay like they are. A null
 * bitmap draws nothing, as for a still image that an ImageView below the overlay already shows.
 */
public class CameraImageGraphic extends GraphicOverlay.Graphic {

  private final Bitmap bitmap;

  public CameraImageGraphic(GraphicOverlay overlay, Bitmap bitmap) {
    super(overlay);
    this.bitmap = bitmap;
  }

  @Override
  public void draw(Canvas canvas) {
    if (bitmap == null) {
      return;
    }
    RectF rect = new RectF(translateX(0), translateY(0),
        translateX(bitmap.getWidth()), translateY(bitmap.getHeight()));
    canvas.drawBitmap(bitmap, null, rect, null);
  }
}
