package de.zalratec.scanner.common;

/** Describes a camera frame: its size as the camera delivers it and how far it is turned. */
public class FrameMetadata {

  private final int width;
  private final int height;
  private final int rotation;

  /**
   * @param rotation quarter turns clockwise that make the frame upright, 0 to 3, the same values as
   *     FirebaseVisionImageMetadata.ROTATION_0 to ROTATION_270
   */
  public FrameMetadata(int width, int height, int rotation) {
    this.width = width;
    this.height = height;
    this.rotation = rotation;
  }

  public int getWidth() {
    return width;
  }

  public int getHeight() {
    return height;
  }

  public int getRotation() {
    return rotation;
  }
}
