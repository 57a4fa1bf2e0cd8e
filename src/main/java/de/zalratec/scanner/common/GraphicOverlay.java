package de.zalratec.scanner.common;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A view that renders a series of graphics over an image. The image is fitted into the view the way
 * an ImageView with the default FIT_CENTER scale type shows it, so the overlay can lie on top of
 * such an ImageView and the graphics meet the picture below.
 */
public class GraphicOverlay extends View {

  private final Object lock = new Object();
  private final List<Graphic> graphics = new ArrayList<>();

  /** Size of the upright image the graphics' coordinates refer to; 0 until it is told. */
  private int imageWidth;
  private int imageHeight;

  /**
   * Base class for a graphic drawn on the overlay. Subclasses draw in view coordinates and use
   * translateX and translateY to map image coordinates there.
   */
  public abstract static class Graphic {
    private final GraphicOverlay overlay;

    public Graphic(GraphicOverlay overlay) {
      this.overlay = overlay;
    }

    /** Draws the graphic on the supplied canvas, in view coordinates. */
    public abstract void draw(Canvas canvas);

    /** Maps an x coordinate of the image to the view. */
    public float translateX(float x) {
      return overlay.offsetX() + x * overlay.scale();
    }

    /** Maps a y coordinate of the image to the view. */
    public float translateY(float y) {
      return overlay.offsetY() + y * overlay.scale();
    }
  }

  public GraphicOverlay(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /** Removes all graphics. */
  public void clear() {
    synchronized (lock) {
      graphics.clear();
    }
    postInvalidate();
  }

  /** Adds a graphic; it shows on the next redraw. */
  public void add(Graphic graphic) {
    synchronized (lock) {
      graphics.add(graphic);
    }
  }

  /** Tells the overlay the size of the upright image, which sets how coordinates are scaled. */
  public void setImageSourceInfo(int width, int height) {
    synchronized (lock) {
      imageWidth = width;
      imageHeight = height;
    }
    postInvalidate();
  }

  /** The image is scaled by the same factor on both axes so that it fits in the view. */
  private float scale() {
    if (imageWidth == 0 || imageHeight == 0) {
      return 1.0f;
    }
    return Math.min((float) getWidth() / imageWidth, (float) getHeight() / imageHeight);
  }

  /** The fitted image is centred in the view. */
  private float offsetX() {
    return (getWidth() - imageWidth * scale()) / 2;
  }

  private float offsetY() {
    return (getHeight() - imageHeight * scale()) / 2;
  }

  /** Draws the graphics in the order they were added. */
  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    synchronized (lock) {
      for (Graphic graphic : graphics) {
        graphic.draw(canvas);
      }
    }
  }
}
