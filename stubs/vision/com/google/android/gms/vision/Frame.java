// Stand-in for the vision library's Frame (that library is served at no version): one NV21 camera
// image, and the region of it where detectors look.
package com.google.android.gms.vision;

import android.graphics.Rect;

public class Frame {
    private final byte[] data_;
    private final int width_;
    private final int height_;
    private final Rect region_;

    /**
     * A null region means the whole image.
     */
    public Frame(byte[] nv21, int width, int height, Rect region) {
        data_ = nv21;
        width_ = width;
        height_ = height;
        region_ = region != null ? region : new Rect(0, 0, width, height);
    }

    public byte[] getData() {
        return data_;
    }

    public int getWidth() {
        return width_;
    }

    public int getHeight() {
        return height_;
    }

    public Rect getRegion() {
        return region_;
    }
}
