package com.bosch.bvip.projectassistant.barcodereader;

import com.google.android.gms.samples.vision.barcodereader.ui.camera.GraphicOverlay;

/**
 * Created by the capture screen for its overlay. Nothing is made through it: the codes go to the
 * one tracker that SingleCodeProcessor feeds.
 */
class BarcodeTrackerFactory {

    private final GraphicOverlay<BarcodeGraphic> overlay_;

    BarcodeTrackerFactory(GraphicOverlay<BarcodeGraphic> overlay) {
        overlay_ = overlay;
    }
}
