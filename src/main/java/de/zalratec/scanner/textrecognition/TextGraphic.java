package de.zalratec.scanner.textrecognition;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.google.firebase.ml.vision.text.FirebaseVisionText;

import de.zalratec.scanner.common.GraphicOverlay;

/**
 * Graphic instance for rendering a text element's position, size, and text within an associated
 * graphic overlay view.
 */
public class TextGraphic extends GraphicOverlay.Graphic {

  private static final float TEXT_SIZE = 34.0f;
  private static final float STROKE_WIDTH = 2.0f;
  private final Paint rectPaint;
  private final Paint textPaint;
  private final FirebaseVisionText.Element text;

  private static final int TEXT_COLOR = Color.WHITE;

  /**
   * Holds one recognized element. Both paints are built once here, so each call to draw allocates
   * only the rectangle.
   */
  TextGraphic(GraphicOverlay overlay, FirebaseVisionText.Element text) {
    super(overlay);

    this.text = text;

    rectPaint = new Paint();
    rectPaint.setColor(TEXT_COLOR);
    rectPaint.setStyle(Paint.Style.STROKE);
    rectPaint.setStrokeWidth(STROKE_WIDTH);

    textPaint = new Paint();
    textPaint.setColor(TEXT_COLOR);
    textPaint.setTextSize(TEXT_SIZE);
  }

  /** Draws the text element annotations for position, size, and raw value on the supplied canvas. */
  @Override
  public void draw(Canvas canvas) {
    // A null element is accepted by the constructor and only fails here, on the first redraw.
    if (text == null) {
      throw new IllegalStateException("Attempting to draw a null text.");
    }

    // Draws the bounding box around the text element.
    RectF rect = new RectF(text.getBoundingBox());
    // Each edge is mapped separately, left and right through the X mapping and top and bottom
    // through the Y mapping, before the box is drawn.
    rect.left = translateX(rect.left);
    rect.top = translateY(rect.top);
    rect.right = translateX(rect.right);
    rect.bottom = translateY(rect.bottom);
    canvas.drawRect(rect, rectPaint);

    // Renders the text at the bottom of the box.
    canvas.drawText(text.getText(), rect.left, rect.bottom, textPaint);
  }
}
