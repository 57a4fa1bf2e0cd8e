package de.zalratec.scanner.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.common.annotation.KeepName;

import de.zalratec.scanner.R;
import de.zalratec.scanner.common.GraphicOverlay;
import de.zalratec.scanner.textrecognition.TextRecognitionProcessor;

import java.io.IOException;
import java.io.InputStream;

/**
 * Text recognition on a picture the user picks. The mode extras arrive from the live preview, so
 * confirm continues the flow the user started there.
 */
@KeepName
public class StillImageActivity extends BaseImagePreviewActivity {

    private static final String TAG = "StillImageActivity";

    private static final int REQUEST_PICK_IMAGE = 1;

    private ImageView imageView;
    private GraphicOverlay graphicOverlay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_still_image);

        rootLayout = findViewById(R.id.still_image_root);
        imageView = findViewById(R.id.still_image_preview);
        graphicOverlay = findViewById(R.id.still_image_overlay);
        textRecognitionProcessor = new TextRecognitionProcessor();

        findViewById(R.id.still_image_pick).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickImage();
            }
        });
        findViewById(R.id.still_image_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmClicked();
            }
        });

        // The picker opens right away; the button opens it again.
        if (savedInstanceState == null) {
            pickImage();
        }
    }

    private void pickImage() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_PICK_IMAGE);
    }

    /**
     * Shows the picked picture, keeps it as the image to upload and runs the recognition on it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_PICK_IMAGE || resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        Bitmap bitmap;
        try (InputStream in = getContentResolver().openInputStream(data.getData())) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            Log.e(TAG, "Picture could not be read: " + e);
            return;
        }
        if (bitmap == null) {
            return;
        }
        imageView.setImageBitmap(bitmap);
        graphicOverlay.clear();
        // Each picture gets a fresh processor, as one keeps an earlier result it finds no worse.
        textRecognitionProcessor.stop();
        textRecognitionProcessor = new TextRecognitionProcessor();
        textRecognitionProcessor.setBestBitmap(bitmap);
        textRecognitionProcessor.process(bitmap, graphicOverlay);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        textRecognitionProcessor.stop();
    }
}
