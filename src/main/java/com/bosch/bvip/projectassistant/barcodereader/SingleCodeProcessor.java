package com.bosch.bvip.projectassistant.barcodereader;

import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

/**
 * Hands each frame's detections to one tracker: the first code of a frame goes to onUpdate,
 * after onNewItem when the frame before had none; a frame without a code goes to onMissing, and
 * the release of the detector to onDone.
 */
class SingleCodeProcessor implements Detector.Processor<Barcode> {

    private final Tracker<Barcode> tracker_;
    private boolean tracking_ = false;

    /**
     * The detector is the one this processor is set on; its detections arrive through
     * receiveDetections.
     */
    SingleCodeProcessor(Detector<Barcode> detector, Tracker<Barcode> tracker) {
        tracker_ = tracker;
    }

    @Override
    public void receiveDetections(Detector.Detections<Barcode> detections) {
        SparseArray<Barcode> items = detections.getDetectedItems();
        if (items.size() == 0) {
            tracking_ = false;
            tracker_.onMissing(detections);
            return;
        }
        Barcode barcode = items.valueAt(0);
        if (!tracking_) {
            tracking_ = true;
            tracker_.onNewItem(items.keyAt(0), barcode);
        }
        tracker_.onUpdate(detections, barcode);
    }

    @Override
    public void release() {
        tracker_.onDone();
    }
}
