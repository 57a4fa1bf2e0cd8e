// Stand-in for Firebase ML Kit's FirebaseVisionImageMetadata (com.google.firebase.ml.vision.common),
// which is not served.
package com.google.firebase.ml.vision.common;

/**
 * Size, pixel format and rotation of a camera frame handed to FirebaseVisionImage.fromByteBuffer.
 */
public class FirebaseVisionImageMetadata {

    /** NV21, the same value as android.graphics.ImageFormat.NV21. */
    public static final int IMAGE_FORMAT_NV21 = 17;

    /** The frame must be turned clockwise by this many quarter turns to stand upright. */
    public static final int ROTATION_0 = 0;
    public static final int ROTATION_90 = 1;
    public static final int ROTATION_180 = 2;
    public static final int ROTATION_270 = 3;

    private final int width;
    private final int height;
    private final int format;
    private final int rotation;

    private FirebaseVisionImageMetadata(int width, int height, int format, int rotation) {
        this.width = width;
        this.height = height;
        this.format = format;
        this.rotation = rotation;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getFormat() {
        return format;
    }

    public int getRotation() {
        return rotation;
    }

    /**
     * Collects the frame's metadata.
     */
    public static class Builder {
        private int width;
        private int height;
        private int format = IMAGE_FORMAT_NV21;
        private int rotation = ROTATION_0;

        public Builder setWidth(int width) {
            this.width = width;
            return this;
        }

        public Builder setHeight(int height) {
            this.height = height;
            return this;
        }

        public Builder setFormat(int format) {
            this.format = format;
            return this;
        }

        public Builder setRotation(int rotation) {
            this.rotation = rotation;
            return this;
        }

        public FirebaseVisionImageMetadata build() {
            return new FirebaseVisionImageMetadata(width, height, format, rotation);
        }
    }
}
