// Stand-in for Firebase ML Kit (com.google.firebase.ml.vision.FirebaseVision), which is not
// served; the text recognizer it hands out runs Debian's tesseract-ocr.
package com.google.firebase.ml.vision;

import com.google.firebase.ml.vision.text.FirebaseVisionTextRecognizer;

/**
 * Entry point to the vision detectors.
 */
public class FirebaseVision {

    private static final FirebaseVision INSTANCE = new FirebaseVision();

    private FirebaseVision() {
    }

    public static FirebaseVision getInstance() {
        return INSTANCE;
    }

    /**
     * Each call gives a new recognizer with its own worker thread.
     */
    public FirebaseVisionTextRecognizer getOnDeviceTextRecognizer() {
        return new FirebaseVisionTextRecognizer();
    }
}
