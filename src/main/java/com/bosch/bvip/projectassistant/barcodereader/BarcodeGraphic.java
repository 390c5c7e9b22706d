package com.bosch.bvip.projectassistant.barcodereader;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.google.android.gms.samples.vision.barcodereader.ui.camera.GraphicOverlay;
import com.google.android.gms.vision.barcode.Barcode;

/**
 * Graphic instance for rendering barcode position and size within an associated graphic
 * overlay view.
 */
public class BarcodeGraphic extends GraphicOverlay.Graphic {

    private int mId;

    private static int mCurrentColorIndex = 0;

    private Paint mRectPaint;
    private Paint mTextPaint;
    /**
     * volatile so a barcode written in updateItem is seen by readers on other threads.
     */
    private volatile Barcode mBarcode;

    BarcodeGraphic(GraphicOverlay overlay) {
        super(overlay);

        mRectPaint = new Paint();
        mRectPaint.setColor( Color.GREEN);
        mRectPaint.setStyle( Paint.Style.STROKE);
        mRectPaint.setStrokeWidth(4.0f);

        mTextPaint = new Paint();
        mTextPaint.setColor( Color.GREEN);
        mTextPaint.setTextSize(36.0f);
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        this.mId = id;
    }

    public Barcode getBarcode() {
        return mBarcode;
    }

    /**
     * Updates the barcode instance from the detection of the most recent frame.  Invalidates the
     * relevant portions of the overlay to trigger a redraw.
     */
    void updateItem( Barcode barcode) {
        mBarcode = barcode;
        // postInvalidate rather than invalidate, so this may be called from a non-UI thread.
        postInvalidate();
    }

    /**
     * Draws the bounding box of the barcode on the supplied canvas.
     */
    @Override
    public void draw( Canvas canvas) {
        // Read once so a concurrent updateItem cannot swap the barcode in the middle of drawing.
        Barcode barcode= mBarcode;
        if (barcode == null) {
            return;
        }

        // Draws the bounding box around the barcode.
        RectF rect = new RectF(barcode.getBoundingBox());
        rect.left = translateX( rect.left);
        rect.top = translateY( rect.top);
        rect.right = translateX( rect.right);
        rect.bottom = translateY( rect.bottom);
        canvas.drawRect( rect, mRectPaint);
    }
}
