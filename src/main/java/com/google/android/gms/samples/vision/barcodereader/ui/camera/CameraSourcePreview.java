package com.google.android.gms.samples.vision.barcodereader.ui.camera;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import java.io.IOException;

/**
 * Shows the camera's preview, stretched over the whole view, under its other children (the
 * overlay). The camera starts once both start has been called and the surface exists, and looks
 * for codes only inside the detection window, which it shares with the overlay.
 */
@SuppressWarnings("deprecation")
public class CameraSourcePreview extends FrameLayout {

    private static final String TAG = "CameraSourcePreview";

    private final SurfaceView surfaceView_;
    private boolean startRequested_ = false;
    private boolean surfaceAvailable_ = false;
    private CameraSource cameraSource_;
    private GraphicOverlay overlay_;
    private float relDetectionRectSize_ = 1.0f;
    private float maxAbsDetectionRectSize_ = Float.MAX_VALUE;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView_ = new SurfaceView(context);
        surfaceView_.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                surfaceAvailable_ = true;
                try {
                    startIfReady();
                } catch (IOException e) {
                    Log.e(TAG, "Could not start camera source.", e);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                surfaceAvailable_ = false;
            }
        });
        addView(surfaceView_);
    }

    /**
     * isMultiWindowMode and the last value are kept unused: nothing here depends on them.
     */
    public void start(CameraSource cameraSource, GraphicOverlay overlay, boolean isMultiWindowMode, float unused)
            throws IOException {
        cameraSource_ = cameraSource;
        overlay_ = overlay;
        startRequested_ = true;
        startIfReady();
    }

    public void stop() {
        if (cameraSource_ != null) {
            cameraSource_.stop();
        }
    }

    public void release() {
        if (cameraSource_ != null) {
            cameraSource_.release();
            cameraSource_ = null;
        }
    }

    /**
     * The window is centred, rel of the view's smaller side and at most maxAbs pixels wide.
     */
    public void setRelDetectionRectSize(float rel, float maxAbs) {
        relDetectionRectSize_ = rel;
        maxAbsDetectionRectSize_ = maxAbs;
        updateDetectionRegion();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateDetectionRegion();
    }

    private void startIfReady() throws IOException {
        if (startRequested_ && surfaceAvailable_) {
            cameraSource_.start(surfaceView_.getHolder());
            Camera.Size size = cameraSource_.getPreviewSize();
            overlay_.setCameraInfo(size.width, size.height);
            updateDetectionRegion();
            startRequested_ = false;
        }
    }

    /**
     * Maps the detection window from the view's pixels to the preview frame's.
     */
    private void updateDetectionRegion() {
        if (cameraSource_ == null || cameraSource_.getPreviewSize() == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        Camera.Size size = cameraSource_.getPreviewSize();
        Rect window = GraphicOverlay.detectionWindow(getWidth(), getHeight(), relDetectionRectSize_, maxAbsDetectionRectSize_);
        float scaleX = size.width / (float) getWidth();
        float scaleY = size.height / (float) getHeight();
        cameraSource_.setDetectionRegion(new Rect(Math.round(window.left * scaleX), Math.round(window.top * scaleY),
                Math.round(window.right * scaleX), Math.round(window.bottom * scaleY)));
    }
}
