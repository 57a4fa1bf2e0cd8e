package de.zalratec.scanner.ui;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;

import com.google.android.gms.common.annotation.KeepName;

import de.zalratec.scanner.R;
import de.zalratec.scanner.common.FrameMetadata;
import de.zalratec.scanner.common.GraphicOverlay;
import de.zalratec.scanner.textrecognition.TextRecognitionProcessor;

import java.io.IOException;

/**
 * Live text recognition with the camera. Each frame the processor takes is drawn on the overlay
 * with the recognized words over it; confirm hands the lines to the flow of the current mode.
 */
@KeepName
public class LivePreviewActivity extends BaseImagePreviewActivity {

    private static final String TAG = "LivePreviewActivity";

    /** The first camera, on phones the one on the back. */
    private static final int CAMERA_ID = 0;
    private static final int REQUEST_CAMERA_PERMISSION_CODE = 2;

    Camera camera;
    /**
     * The preview goes to a texture that is never shown: the overlay draws the processed frames
     * itself, so the boxes always sit on the frame they were found in.
     */
    private SurfaceTexture surfaceTexture;
    private GraphicOverlay graphicOverlay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_preview);

        rootLayout = findViewById(R.id.live_preview_root);
        graphicOverlay = findViewById(R.id.live_preview_overlay);

        findViewById(R.id.live_preview_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmClicked();
            }
        });

        // SalesforceStart asks for the permission; ask again if it was not granted there. The
        // camera starts in onResume, which also runs once the answer is given.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},
                    REQUEST_CAMERA_PERMISSION_CODE);
        }
    }

    /**
     * A new processor is made on every resume, as onPause closes the detector of the last one.
     */
    @Override
    public void onResume() {
        super.onResume();
        textRecognitionProcessor = new TextRecognitionProcessor();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        stopCamera();
        textRecognitionProcessor.stop();
    }

    /**
     * Opens the camera and feeds its preview frames, NV21 at the camera's preview size, to the
     * processor. The frames are turned by the camera's mounting angle against the display's
     * rotation before recognition.
     */
    private void startCamera() {
        try {
            camera = Camera.open(CAMERA_ID);
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(CAMERA_ID, cameraInfo);
            int displayDegrees = getWindowManager().getDefaultDisplay().getRotation() * 90;
            final int rotation = ((cameraInfo.orientation - displayDegrees + 360) % 360) / 90;
            final Camera.Size size = camera.getParameters().getPreviewSize();

            surfaceTexture = new SurfaceTexture(0);
            camera.setPreviewTexture(surfaceTexture);
            camera.setPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera camera) {
                    textRecognitionProcessor.process(data,
                            new FrameMetadata(size.width, size.height, rotation), graphicOverlay);
                }
            });
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Camera could not be started: " + e);
            stopCamera();
        }
    }

    private void stopCamera() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }
    }
}
