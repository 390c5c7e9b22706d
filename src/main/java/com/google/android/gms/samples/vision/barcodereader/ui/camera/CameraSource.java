/*
 * Opens one camera on start and chooses the supported preview size and frame rate nearest to those
 * the Builder requested. It then feeds each NV21 preview frame, with the current detection region,
 * to the detector. The Builder writes straight into the single CameraSource that build returns, so
 * every setting must go in before start. Flash mode and zoom can be changed while the camera is
 * open. stop closes the camera but keeps the settings, and release also releases the detector.
 */
package com.google.android.gms.samples.vision.barcodereader.ui.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.io.IOException;
import java.util.List;

/**
 * Runs the camera's preview and hands each preview frame, with the region to look in, to the
 * detector.
 */
@SuppressWarnings("deprecation")
public class CameraSource {

    public static final int CAMERA_FACING_BACK = Camera.CameraInfo.CAMERA_FACING_BACK;

    public static class Builder {
        /**
         * build returns this same instance, so a Builder yields one source and later setter calls
         * would still change it.
         */
        private final CameraSource cameraSource_;

        public Builder(Context context, Detector<?> detector) {
            cameraSource_ = new CameraSource(detector);
        }

        public Builder setFacing(int facing) {
            cameraSource_.facing_ = facing;
            return this;
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            cameraSource_.requestedWidth_ = width;
            cameraSource_.requestedHeight_ = height;
            return this;
        }

        public Builder setRequestedFps(float fps) {
            cameraSource_.requestedFps_ = fps;
            return this;
        }

        /**
         * null keeps the camera's own mode.
         */
        public Builder setFocusMode(String mode) {
            cameraSource_.focusMode_ = mode;
            return this;
        }

        /**
         * null keeps the camera's own mode.
         */
        public Builder setFlashMode(String mode) {
            cameraSource_.flashMode_ = mode;
            return this;
        }

        public CameraSource build() {
            return cameraSource_;
        }
    }

    private final Detector<?> detector_;
    private int facing_ = CAMERA_FACING_BACK;
    /**
     * Defaults of 1024x768 at 30 frames per second, used by the nearest-match searches in start.
     */
    private int requestedWidth_ = 1024;
    private int requestedHeight_ = 768;
    private float requestedFps_ = 30.0f;
    private String focusMode_;
    private String flashMode_;
    private Camera camera_;
    private Camera.Size previewSize_;
    private Rect detectionRegion_;

    private CameraSource(Detector<?> detector) {
        detector_ = detector;
    }

    /**
     * Opens the camera with the requested facing, sets the supported size, rate and modes closest
     * to those requested, and starts the preview on the holder's surface.
     */
    public CameraSource start(SurfaceHolder holder) throws IOException {
        // An open camera means start already ran; it is neither reopened nor reconfigured.
        if (camera_ != null) {
            return this;
        }
        int cameraId = -1;
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Takes the first camera whose facing matches; the loop condition stops the search as soon
        // as cameraId is set.
        for (int i = 0; i < Camera.getNumberOfCameras() && cameraId == -1; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing_) {
                cameraId = i;
            }
        }
        if (cameraId == -1) {
            throw new IOException("No camera with facing " + facing_);
        }
        camera_ = Camera.open(cameraId);

        Camera.Parameters parameters = camera_.getParameters();
        // Picks the size with the smallest summed width and height difference; on a tie the size
        // listed first is kept. With 1024x768 requested, 960x720 (64 + 48 = 112) wins over
        // 1280x720 (256 + 48 = 304).
        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            if (previewSize_ == null || distance(size) < distance(previewSize_)) {
                previewSize_ = size;
            }
        }
        parameters.setPreviewSize(previewSize_.width, previewSize_.height);
        int[] fpsRange = null;
        // Preview fps ranges are given in frames per second times 1000, so 30 fps becomes 30000.
        // The range closest at both ends wins: [30000, 30000] scores 0, against 15000 for [15000,
        // 30000].
        int fps = (int) (requestedFps_ * 1000.0f);
        for (int[] range : parameters.getSupportedPreviewFpsRange()) {
            if (fpsRange == null || Math.abs(fps - range[0]) + Math.abs(fps - range[1])
                    < Math.abs(fps - fpsRange[0]) + Math.abs(fps - fpsRange[1])) {
                fpsRange = range;
            }
        }
        // fpsRange stays null only when the camera lists no ranges, and then the camera keeps its
        // own rate.
        if (fpsRange != null) {
            parameters.setPreviewFpsRange(fpsRange[0], fpsRange[1]);
        }
        // NV21 is the format whose bits per pixel size the callback buffers below.
        parameters.setPreviewFormat(ImageFormat.NV21);
        // A null or unsupported mode leaves the camera's current focus or flash mode in place.
        if (isSupported(parameters.getSupportedFocusModes(), focusMode_)) {
            parameters.setFocusMode(focusMode_);
        }
        if (isSupported(parameters.getSupportedFlashModes(), flashMode_)) {
            parameters.setFlashMode(flashMode_);
        }
        camera_.setParameters(parameters);

        camera_.setPreviewDisplay(holder);
        camera_.setPreviewCallbackWithBuffer(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                // The region is read for each frame, so setDetectionRegion takes effect from the
                // next frame on. The buffer goes back to the camera once receiveFrame returns;
                // without that, both buffers would be used up and no further frames would arrive.
                detector_.receiveFrame(new Frame(data, previewSize_.width, previewSize_.height, detectionRegion_));
                camera.addCallbackBuffer(data);
            }
        });
        // NV21 uses 12 bits per pixel, so a 960x720 preview needs 960 * 720 * 12 / 8 = 1036800
        // bytes.
        int bufferSize = previewSize_.width * previewSize_.height * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8;
        // Two buffers let the camera fill one while the other is still with the detector.
        camera_.addCallbackBuffer(new byte[bufferSize]);
        camera_.addCallbackBuffer(new byte[bufferSize]);
        camera_.startPreview();
        return this;
    }

    /**
     * Stops the preview and closes the camera; start opens it again.
     */
    public void stop() {
        if (camera_ != null) {
            // The callback is cleared before release, and camera_ is set to null so that the next
            // start opens the camera again.
            camera_.stopPreview();
            camera_.setPreviewCallbackWithBuffer(null);
            camera_.release();
            camera_ = null;
        }
    }

    /**
     * Closes the camera and releases the detector with its processor.
     */
    public void release() {
        stop();
        detector_.release();
    }

    /**
     * The very string last set.
     */
    public String getFlashMode() {
        return flashMode_;
    }

    /**
     * Returns false, changing nothing, when the open camera doesn't support the mode.
     */
    public boolean setFlashMode(String mode) {
        // With no open camera the mode is only stored and reported as a success. It is applied at
        // the next start if that camera supports it.
        if (camera_ != null) {
            Camera.Parameters parameters = camera_.getParameters();
            if (!isSupported(parameters.getSupportedFlashModes(), mode)) {
                return false;
            }
            parameters.setFlashMode(mode);
            camera_.setParameters(parameters);
        }
        flashMode_ = mode;
        return true;
    }

    /**
     * Multiplies the zoom ratio by scale, taking the nearest that the camera supports, and
     * returns the zoom index set.
     */
    public int doZoom(float scale) {
        if (camera_ == null) {
            return 0;
        }
        Camera.Parameters parameters = camera_.getParameters();
        if (!parameters.isZoomSupported()) {
            return 0;
        }
        // Zoom ratios are in hundredths, with 100 meaning no zoom, and the list is indexed by the
        // zoom value.
        List<Integer> ratios = parameters.getZoomRatios();
        float target = ratios.get(parameters.getZoom()) * scale;
        int zoom = 0;
        // Finds the ratio nearest to target; on a tie the lower index is kept. With ratios 100,
        // 150, 200 and 300, current index 1 and scale 1.5, target is 225 and index 2 (ratio 200)
        // is chosen.
        for (int i = 1; i < ratios.size(); i++) {
            if (Math.abs(ratios.get(i) - target) < Math.abs(ratios.get(zoom) - target)) {
                zoom = i;
            }
        }
        parameters.setZoom(zoom);
        camera_.setParameters(parameters);
        return zoom;
    }

    /**
     * null until the camera has been started.
     */
    Camera.Size getPreviewSize() {
        return previewSize_;
    }

    /**
     * In the preview frame's pixels; null means the whole frame.
     */
    void setDetectionRegion(Rect region) {
        detectionRegion_ = region;
    }

    /**
     * Sum of the width and height differences, in pixels, from the requested preview size.
     */
    private int distance(Camera.Size size) {
        return Math.abs(size.width - requestedWidth_) + Math.abs(size.height - requestedHeight_);
    }

    private static boolean isSupported(List<String> supported, String mode) {
        return mode != null && supported != null && supported.contains(mode);
    }
}
