// Stand-in for the vision library's BarcodeDetector (that library is served at no version): hands
// the decoding of QR and Data Matrix codes in a frame's region to ZXing.
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.graphics.Rect;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Turns the format bits into a ZXing hint once, then decodes each frame's region with one shared
 * reader, reset after every frame.
 */
public class BarcodeDetector extends Detector<Barcode> {

    public static class Builder {
        private int formats_ = Barcode.DATA_MATRIX | Barcode.QR_CODE;

        public Builder(Context context) {
        }

        public Builder setBarcodeFormats(int formats) {
            formats_ = formats;
            return this;
        }

        public BarcodeDetector build() {
            return new BarcodeDetector(formats_);
        }
    }

    private final MultiFormatReader reader_ = new MultiFormatReader();

    private BarcodeDetector(int formats) {
        List<BarcodeFormat> possible = new ArrayList<>();
        if ((formats & Barcode.DATA_MATRIX) != 0) {
            possible.add(BarcodeFormat.DATA_MATRIX);
        }
        if ((formats & Barcode.QR_CODE) != 0) {
            possible.add(BarcodeFormat.QR_CODE);
        }
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, possible);
        reader_.setHints(hints);
    }

    /**
     * Decodes at most one code from the luminance of the frame's region. Its bounding box is in
     * the frame's pixels.
     */
    @Override
    public SparseArray<Barcode> detect(Frame frame) {
        SparseArray<Barcode> found = new SparseArray<>();
        Rect region = frame.getRegion();
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(frame.getData(),
                frame.getWidth(), frame.getHeight(), region.left, region.top,
                region.width(), region.height(), false);
        try {
            Result result = reader_.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            Rect box = null;
            // The box spans only ZXing's result points, for QR the finder pattern centres, so it
            // is smaller than the full outline the library reports.
            for (ResultPoint point : result.getResultPoints()) {
                int x = region.left + Math.round(point.getX());
                int y = region.top + Math.round(point.getY());
                if (box == null) {
                    box = new Rect(x, y, x, y);
                } else {
                    box.union(x, y);
                }
            }
            int format = result.getBarcodeFormat() == BarcodeFormat.QR_CODE ? Barcode.QR_CODE : Barcode.DATA_MATRIX;
            found.append(0, new Barcode(format, result.getText(), box));
        } catch (NotFoundException e) {
            // no code in this frame
        } finally {
            reader_.reset();
        }
        return found;
    }
}
