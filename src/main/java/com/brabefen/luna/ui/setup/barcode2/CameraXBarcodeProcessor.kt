package com.brabefen.luna.ui.setup.barcode2

import android.graphics.RectF
import androidx.camera.view.TransformExperimental
import com.brabefen.luna.commons.barcode.BarcodeScanningProcessor
import com.google.mlkit.vision.barcode.common.Barcode

/**
 * Reads codes of [recognizableBarcodeFormats] from CameraX frames; a code is taken only when it shows
 * inside the overlay's view finder.
 */
@TransformExperimental
class CameraXBarcodeProcessor(
    recognizableBarcodeFormats: Int,
) : BarcodeScanningProcessor<CameraXOverlayAdapter>(recognizableBarcodeFormats) {

    override fun processBarcode(cameraSourceOverlay: CameraXOverlayAdapter, barcode: Barcode): Boolean {
        val box = barcode.boundingBox ?: return false
        return cameraSourceOverlay.isInViewFinder(RectF(box))
    }

    override fun processNoBarcode(cameraSourceOverlay: CameraXOverlayAdapter) = cameraSourceOverlay.clear()
}
