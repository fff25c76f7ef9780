/*
 * Shows a full-screen camera preview and decodes every frame until one yields a QR code, then
 * finishes with its text. A refused permission or any setup failure finishes with ERROR instead.
 * The camera starts only when the TextureView's surface exists and CAMERA is granted. Either can
 * come last, so both onSurfaceTextureAvailable and onRequestPermissionsResult call startCamera,
 * whose guard ignores the early call. releaseCamera runs on surface loss and on destroy.
 */
package com.obtera.ds.qr;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.TextureView;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * Scans a QR code with the camera (extras "AutoFocus", "UseFlash") and returns its text in
 * "com.obtera.ds.qr.deviceid" with CommonStatusCodes.SUCCESS. Each preview frame is decoded with
 * zxing's QRCodeReader.
 */
public class BarcodeCaptureActivity extends Activity implements TextureView.SurfaceTextureListener, Camera.PreviewCallback {
    public static final String BarcodeObject = "com.obtera.ds.qr.deviceid";

    Camera camera;
    Camera.Size previewSize;
    SurfaceTexture surface;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextureView preview = new TextureView(this);
        preview.setSurfaceTextureListener(this);
        setContentView(preview);
        // When the permission is already granted, nothing is requested and the camera starts from
        // onSurfaceTextureAvailable alone.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty grantResults, as when the request was interrupted, counts as a refusal.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        } else {
            setResult(CommonStatusCodes.ERROR);
            finish();
        }
    }

    void startCamera() {
        // Returns early while the camera is already open, the surface isn't ready or the
        // permission is missing. For example, when the grant arrives before the surface, this call
        // returns and the surface callback opens the camera later.
        if (camera != null || surface == null || checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        try {
            // Camera.open takes the first back-facing camera and returns null when there is none;
            // the resulting NullPointerException lands in the catch like any other setup failure.
            camera = Camera.open();
            Camera.Parameters parameters = camera.getParameters();
            // Each extra is applied only when the device lists that mode; otherwise the camera's
            // default mode stays.
            if (getIntent().getBooleanExtra("AutoFocus", false) && parameters.getSupportedFocusModes() != null
                    && parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
            if (getIntent().getBooleanExtra("UseFlash", false) && parameters.getSupportedFlashModes() != null
                    && parameters.getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            }
            camera.setParameters(parameters);
            // The frame dimensions onPreviewFrame needs to wrap each byte array.
            previewSize = parameters.getPreviewSize();
            camera.setPreviewTexture(surface);
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (Exception e) {
            e.printStackTrace();
            setResult(CommonStatusCodes.ERROR);
            finish();
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Default preview frames are NV21, whose first width*height bytes are the luminance plane
        // PlanarYUVLuminanceSource reads; the crop covers the whole frame, unmirrored.
        decode(new PlanarYUVLuminanceSource(data, previewSize.width, previewSize.height, 0, 0, previewSize.width, previewSize.height, false));
    }

    /** Decodes one camera frame; a frame without a QR code is skipped. */
    void decode(LuminanceSource source) {
        try {
            // A fresh reader per frame; NotFoundException, ChecksumException and FormatException
            // all end in the empty catch, and the next frame tries again.
            String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
            setResult(CommonStatusCodes.SUCCESS, new Intent().putExtra(BarcodeObject, text));
            finish();
        } catch (Exception e) {
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        surface = surfaceTexture;
        startCamera();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        releaseCamera();
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }

    void releaseCamera() {
        if (camera != null) {
            // The callback is cleared before stopping so no frame reaches a released camera.
            // Setting camera to null makes a second call, as from onDestroy after surface loss, do
            // nothing, and lets startCamera open it again.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    protected void onDestroy() {
        releaseCamera();
        super.onDestroy();
    }
}
