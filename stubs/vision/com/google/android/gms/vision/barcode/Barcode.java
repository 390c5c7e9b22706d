// Stand-in for the vision library's Barcode (that library is served at no version): one decoded
// code. Only the members that the app calls.
package com.google.android.gms.vision.barcode;

import android.graphics.Rect;

public class Barcode {
    public static final int DATA_MATRIX = 1;
    public static final int QR_CODE = 2;

    public final int format;
    public final String rawValue;
    public final String displayValue;
    private final Rect boundingBox_;

    public Barcode(int format, String value, Rect boundingBox) {
        this.format = format;
        this.rawValue = value;
        this.displayValue = value;
        boundingBox_ = boundingBox;
    }

    /**
     * In the frame's pixels.
     */
    public Rect getBoundingBox() {
        return boundingBox_;
    }
}
