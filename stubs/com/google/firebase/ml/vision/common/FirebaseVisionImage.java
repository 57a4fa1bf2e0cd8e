// Stand-in for Firebase ML Kit's FirebaseVisionImage (com.google.firebase.ml.vision.common), which
// is not served. It keeps the image's grey levels, which the stand-in recognizer hands to tesseract.
package com.google.firebase.ml.vision.common;

import android.graphics.Bitmap;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * An upright image as grey levels, one byte per pixel, row by row. The pixels are copied when the
 * image is made, so the caller may reuse its bitmap or buffer.
 */
public class FirebaseVisionImage {

    private final int width;
    private final int height;
    private final byte[] grey;

    private FirebaseVisionImage(int width, int height, byte[] grey) {
        this.width = width;
        this.height = height;
        this.grey = grey;
    }

    /**
     * Takes an upright bitmap; each pixel's grey level is its luma (0.299 R + 0.587 G + 0.114 B).
     */
    public static FirebaseVisionImage fromBitmap(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] grey = new byte[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            int r = (p >> 16) & 0xff;
            int g = (p >> 8) & 0xff;
            int b = p & 0xff;
            grey[i] = (byte) ((r * 299 + g * 587 + b * 114) / 1000);
        }
        return new FirebaseVisionImage(width, height, grey);
    }

    /**
     * Takes an NV21 camera frame. Its Y plane (the first width * height bytes) holds the grey
     * levels; it is turned clockwise by the metadata's rotation so the text stands upright.
     */
    public static FirebaseVisionImage fromByteBuffer(ByteBuffer byteBuffer, FirebaseVisionImageMetadata metadata) {
        int w = metadata.getWidth();
        int h = metadata.getHeight();
        byte[] y = new byte[w * h];
        ByteBuffer source = byteBuffer.duplicate();
        source.rewind();
        source.get(y);

        int rotation = metadata.getRotation();
        boolean sideways = rotation == FirebaseVisionImageMetadata.ROTATION_90
                || rotation == FirebaseVisionImageMetadata.ROTATION_270;
        int outWidth = sideways ? h : w;
        byte[] out = new byte[w * h];
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                int x;
                int z;
                switch (rotation) {
                    case FirebaseVisionImageMetadata.ROTATION_90:
                        x = h - 1 - row;
                        z = col;
                        break;
                    case FirebaseVisionImageMetadata.ROTATION_180:
                        x = w - 1 - col;
                        z = h - 1 - row;
                        break;
                    case FirebaseVisionImageMetadata.ROTATION_270:
                        x = row;
                        z = w - 1 - col;
                        break;
                    default:
                        x = col;
                        z = row;
                }
                out[z * outWidth + x] = y[row * w + col];
            }
        }
        return new FirebaseVisionImage(outWidth, sideways ? w : h, out);
    }

    /**
     * Stand-in only, for the recognizer: writes the grey levels as a binary PGM file.
     */
    public void writeGreyImage(File file) throws IOException {
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
            out.write(("P5\n" + width + " " + height + "\n255\n").getBytes(StandardCharsets.US_ASCII));
            out.write(grey);
        }
    }
}
