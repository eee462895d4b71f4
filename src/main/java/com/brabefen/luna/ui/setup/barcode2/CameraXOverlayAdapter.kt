package com.brabefen.luna.ui.setup.barcode2

import android.graphics.RectF
import androidx.camera.view.TransformExperimental
import androidx.camera.view.transform.CoordinateTransform
import com.brabefen.luna.commons.camera.CameraSourceOverlay

/**
 * The [BarcodeOverlay] as seen from one analysed CameraX frame: boxes found in the frame are mapped
 * to the preview's coordinates by [transform] before the overlay judges them.
 */
@TransformExperimental
class CameraXOverlayAdapter(
    private val transform: CoordinateTransform,
    private val overlay: BarcodeOverlay,
) : CameraSourceOverlay {

    /** Whether the frame's [box] shows inside the view finder. */
    fun isInViewFinder(box: RectF): Boolean {
        val mapped = RectF(box)
        transform.mapRect(mapped)
        return overlay.markCode(mapped)
    }

    override fun clear() = overlay.clearCode()
}
