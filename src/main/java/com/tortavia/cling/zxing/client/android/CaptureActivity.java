/*
 * The camera is held only between onResume and onPause. onResume opens it, points its preview at
 * the full-screen SurfaceView and registers this activity for frames; onPause unregisters and
 * releases it. onPreviewFrame tries every frame with one shared reader and ends the activity with
 * RESULT_OK on the first success. If the camera cannot be started, the activity ends with
 * RESULT_CANCELED.
 */
package com.tortavia.cling.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;

/**
 * Scans a QR or bar code with the camera: each preview frame is decoded with zxing, and the first
 * code read goes back to the caller as the "result" extra.
 */
public class CaptureActivity extends Activity implements Camera.PreviewCallback {

    private SurfaceView preview;
    private Camera camera;
    /**
     * One reader serves every frame, and it is reset after each attempt so nothing carries from
     * one frame to the next.
     */
    private final MultiFormatReader reader = new MultiFormatReader();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preview = new SurfaceView(this);
        setContentView(preview);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            camera = Camera.open();
            camera.setPreviewDisplay(preview.getHolder());
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            // no camera to read from: nothing to scan
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (camera != null) {
            // The callback is cleared before stopping so no frame reaches onPreviewFrame after
            // release; setting camera to null makes a second onPause do nothing.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera frameCamera) {
        Camera.Size size = frameCamera.getParameters().getPreviewSize();
        // The whole frame is read, from the top-left corner at full preview size and not mirrored;
        // only the luminance plane of the preview bytes is used.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                0, 0, size.width, size.height, false);
        try {
            Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
            // The decoded text is set as "result" before finish, so the caller receives it with
            // the result.
            setResult(RESULT_OK, new Intent().putExtra("result", result.getText()));
            finish();
        } catch (ReaderException e) {
            // no code in this frame: wait for the next one
        } finally {
            reader.reset();
        }
    }
}
