/*
 * Stand-in for QRCodeReaderView 2.x (com.dlazaro66.qrcodereaderview.QRCodeReaderView), which no
 * registry here serves. A camera device, so a plain stand-in view written from this app's caller
 * (QRScannerFragment). It has no camera: decodedText(text) plays the part of a decoded camera frame,
 * and passes the text to the listener while the camera is started (which needs the CAMERA permission)
 * and decoding is enabled. It draws a plain dark area where the camera preview would be.
 */
package com.dlazaro66.qrcodereaderview;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

public class QRCodeReaderView extends View {

    private OnQRCodeReadListener onQRCodeReadListener;
    private boolean qrDecodingEnabled = true;
    private boolean cameraStarted;

    public QRCodeReaderView(Context context) {
        super(context);
    }

    public QRCodeReaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnQRCodeReadListener(OnQRCodeReadListener onQRCodeReadListener) {
        this.onQRCodeReadListener = onQRCodeReadListener;
    }

    public void setQRDecodingEnabled(boolean qrDecodingEnabled) {
        this.qrDecodingEnabled = qrDecodingEnabled;
    }

    /** Chooses the back camera; there is no other camera here. */
    public void setBackCamera() {
    }

    public void startCamera() {
        cameraStarted = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }

    public void stopCamera() {
        cameraStarted = false;
    }

    /** What the camera does when it decodes a QR code in a frame: hands its text to the listener. */
    public void decodedText(String text) {
        if (cameraStarted && qrDecodingEnabled && onQRCodeReadListener != null) {
            onQRCodeReadListener.onQRCodeRead(text, new PointF[0]);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(0xFF101010);
    }

    public interface OnQRCodeReadListener {

        void onQRCodeRead(String text, PointF[] points);
    }
}
