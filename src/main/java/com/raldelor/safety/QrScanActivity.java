/*
 * Child-side scanner that opens the default camera in onResume, feeds each preview frame to
 * frame(), and releases the camera in onPause. A decoded QR must be JSON that
 * PairOfferPolicy.validQr accepts for type, offer id, token and expiry at the current time. On
 * acceptance, done is set, the camera is released and PairActivity is started with the offer id.
 * done then stops further decoding and keeps onResume from reopening the camera.
 */
package com.raldelor.safety;

import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Bundle;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.json.JSONObject;

/**
 * Child-side pairing scanner: camera preview frames are decoded as QR codes, and only a valid,
 * unexpired pairing offer opens PairActivity. No image is saved or uploaded.
 */
public class QrScanActivity extends SafetyActivity {
    TextView status; Camera camera; boolean done;

    @Override public void onCreate(Bundle b) {
        super.onCreate(b);
        status = new TextView(this); status.setTextColor(MainActivity.INK); status.setBackgroundColor(MainActivity.BG);
        status.setPadding(30, 80, 30, 30); status.setTextSize(16);
        status.setText("Point the camera at the parent's pairing QR. No images are saved or uploaded."); setContentView(status);
    }

    /** The camera is held only while this screen is in the foreground. */
    @Override public void onResume() {
        super.onResume();
        // Nothing is opened again once a QR was accepted or while a camera is already held.
        if (done || camera != null) return;
        try {
            camera = Camera.open();
            camera.setPreviewCallback((data, c) -> frame(data, c.getParameters().getPreviewSize()));
            // Preview goes to an offscreen texture, so frames reach the callback without any
            // visible preview view.
            camera.setPreviewTexture(new SurfaceTexture(10)); camera.startPreview();
        } catch (Exception e) { if (camera == null) status.setText("Camera unavailable. No pairing started."); }
    }

    @Override public void onPause() { release(); super.onPause(); }

    /**
     * The callback is cleared before stopping, so no frame arrives after the camera is released.
     */
    void release() { if (camera != null) { camera.setPreviewCallback(null); camera.stopPreview(); camera.release(); camera = null; } }

    /** Decodes the luminance plane of one NV21 frame; frames without a readable QR are skipped. */
    void frame(byte[] data, Camera.Size size) {
        // The buffer must hold at least the full luminance plane: a 640x480 preview needs 307200
        // bytes, and its NV21 frame has 460800.
        if (done || data == null || size == null || data.length < size.width * size.height) return;
        String text;
        try {
            // Only the first width*height bytes are read, as one unreversed crop covering the
            // whole frame.
            text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false)))).getText();
        } catch (Exception unreadable) { return; }
        try {
            JSONObject o = new JSONObject(text); String id = o.optString("offerId", null);
            if (PairOfferPolicy.validQr(o.optString("type", null), id, o.optString("token", null), o.optLong("expiresAt", 0), System.currentTimeMillis())) {
                done = true; release();
                startActivity(new Intent(this, PairActivity.class).putExtra("id", id)); finish(); return;
            }
        } catch (Exception ignored) { }
        // Reached for text that is not JSON or an offer that validQr refuses.
        status.setText("This is not a valid, unexpired AZ Safety pairing QR. Nothing opened. Ask the parent to generate a new one.");
    }
}
