/*
 * Draws over the camera preview: the detection window as an outlined square, plus each graphic
 * added. The listener is called for every add. Graphics may be added and removed from other
 * threads; the set is guarded by its own lock, and drawing works on a copy. setCameraInfo supplies
 * the preview frame size that Graphic uses to scale frame coordinates to the view.
 */
package com.google.android.gms.samples.vision.barcodereader.ui.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Drawn over the camera preview: the detection window and the graphics of the codes found in it.
 * Each graphic added is a code found inside the window and goes to the listener.
 */
public class GraphicOverlay<T extends GraphicOverlay.Graphic> extends View {

    public interface IBarCodeListener<T> {
        void onCodeDetected(T graphic);
    }

    /**
     * Something drawn on the overlay, in the preview frame's pixels.
     */
    public abstract static class Graphic {
        private final GraphicOverlay overlay_;

        public Graphic(GraphicOverlay overlay) {
            overlay_ = overlay;
        }

        public abstract void draw(Canvas canvas);

        /**
         * From the preview frame's pixels to the view's.
         */
        public float translateX(float x) {
            // Before setCameraInfo the width is 0 and x is returned unchanged. With a
            // 960-pixel-wide frame on a 1080-pixel view, x = 480 becomes 540.
            return overlay_.previewWidth_ == 0 ? x : x * overlay_.getWidth() / overlay_.previewWidth_;
        }

        public float translateY(float y) {
            return overlay_.previewHeight_ == 0 ? y : y * overlay_.getHeight() / overlay_.previewHeight_;
        }

        public void postInvalidate() {
            overlay_.postInvalidate();
        }
    }

    /**
     * Insertion order is drawing order; adding a graphic that is already present keeps only one
     * copy.
     */
    private final Set<T> graphics_ = new LinkedHashSet<>();
    private final Paint windowPaint_ = new Paint();
    private IBarCodeListener<T> listener_;
    private float relDetectionRectSize_ = 1.0f;
    private float maxAbsDetectionRectSize_ = Float.MAX_VALUE;
    private volatile int previewWidth_ = 0;
    private volatile int previewHeight_ = 0;
    private long highlightUntil_ = 0;

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        windowPaint_.setStyle(Paint.Style.STROKE);
        windowPaint_.setStrokeWidth(4.0f);
    }

    public void add(T graphic) {
        synchronized (graphics_) {
            graphics_.add(graphic);
        }
        // The listener runs outside the lock, on the caller's thread, and is called even for a
        // graphic that was already in the set.
        if (listener_ != null) {
            listener_.onCodeDetected(graphic);
        }
        postInvalidate();
    }

    public void remove(T graphic) {
        synchronized (graphics_) {
            graphics_.remove(graphic);
        }
        postInvalidate();
    }

    public void setRelDetectionRectSize(float rel, float maxAbs) {
        relDetectionRectSize_ = rel;
        maxAbsDetectionRectSize_ = maxAbs;
        postInvalidate();
    }

    public void setBarCodeListener(IBarCodeListener<T> listener) {
        listener_ = listener;
    }

    /**
     * Highlights the detection window for the given milliseconds.
     */
    public void animateDetectionWindow(int durationMs) {
        highlightUntil_ = SystemClock.uptimeMillis() + durationMs;
        postInvalidate();
        // The delayed redraw comes after the highlight has expired, so the window turns back to
        // white without another call.
        postInvalidateDelayed(durationMs);
    }

    void setCameraInfo(int previewWidth, int previewHeight) {
        previewWidth_ = previewWidth;
        previewHeight_ = previewHeight;
        postInvalidate();
    }

    /**
     * A centred square, rel of the smaller side and at most maxAbs pixels wide.
     */
    static Rect detectionWindow(int width, int height, float rel, float maxAbs) {
        // With a 1080x1920 view, rel 0.5 and maxAbs 800, side is min(540, 800) = 540, left is
        // (1080 - 540) / 2 = 270 and top is (1920 - 540) / 2 = 690.
        int side = (int) Math.min(rel * Math.min(width, height), maxAbs);
        int left = (width - side) / 2;
        int top = (height - side) / 2;
        return new Rect(left, top, left + side, top + side);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        windowPaint_.setColor(SystemClock.uptimeMillis() < highlightUntil_ ? Color.GREEN : Color.WHITE);
        canvas.drawRect(detectionWindow(getWidth(), getHeight(), relDetectionRectSize_, maxAbsDetectionRectSize_), windowPaint_);
        List<T> graphics;
        synchronized (graphics_) {
            // The set is copied under the lock so each graphic draws without holding it while adds
            // and removes go on.
            graphics = new ArrayList<>(graphics_);
        }
        for (T graphic : graphics) {
            graphic.draw(canvas);
        }
    }
}
