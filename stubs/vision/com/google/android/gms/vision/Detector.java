// Stand-in for the vision library's Detector (that library is served at no version): a detector
// finds items in a frame and hands them to its processor. Only the members that the app calls.
package com.google.android.gms.vision;

import android.util.SparseArray;

public abstract class Detector<T> {

    /**
     * Receives the items found in each frame.
     */
    public interface Processor<T> {
        void receiveDetections(Detections<T> detections);

        void release();
    }

    /**
     * The items found in one frame, keyed by id.
     */
    public static class Detections<T> {
        private final SparseArray<T> items_;

        public Detections(SparseArray<T> items) {
            items_ = items;
        }

        public SparseArray<T> getDetectedItems() {
            return items_;
        }
    }

    private Processor<T> processor_;

    public abstract SparseArray<T> detect(Frame frame);

    public boolean isOperational() {
        return true;
    }

    public void setProcessor(Processor<T> processor) {
        processor_ = processor;
    }

    /**
     * Detects the items in the frame and hands them to the processor.
     */
    public void receiveFrame(Frame frame) {
        SparseArray<T> items = detect(frame);
        if (processor_ != null) {
            processor_.receiveDetections(new Detections<>(items));
        }
    }

    public void release() {
        if (processor_ != null) {
            processor_.release();
            processor_ = null;
        }
    }
}
