package com.brabefen.luna.ui.main.doorbell

import android.content.Context
import android.graphics.Matrix
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.TextureView

/**
 * A TextureView the user can pinch to zoom and drag while zoomed; a single tap goes to
 * [onSingleTapUpListener]. [scaleType] says how the video fills the view.
 */
open class IVZoomTextureView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : TextureView(context, attrs) {

    enum class ScaleType { NONE, FILL, FIT }

    interface OnSingleTapUpListener {
        fun onSingleTapUp(event: MotionEvent): Boolean
    }

    var onSingleTapUpListener: OnSingleTapUpListener? = null

    var scaleType: ScaleType = ScaleType.NONE

    private var zoom = 1f
    private var panX = 0f
    private var panY = 0f

    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            zoom = (zoom * detector.scaleFactor).coerceIn(1f, MAX_ZOOM)
            applyZoom()
            return true
        }
    })

    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapUp(e: MotionEvent): Boolean = onSingleTapUpListener?.onSingleTapUp(e) ?: false

        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            if (zoom <= 1f) return false
            panX -= distanceX
            panY -= distanceY
            applyZoom()
            return true
        }
    })

    override fun onTouchEvent(event: MotionEvent): Boolean {
        scaleDetector.onTouchEvent(event)
        gestureDetector.onTouchEvent(event)
        return true
    }

    private fun applyZoom() {
        // The picture may not be dragged past its own edges.
        val maxX = width * (zoom - 1f) / 2f
        val maxY = height * (zoom - 1f) / 2f
        panX = panX.coerceIn(-maxX, maxX)
        panY = panY.coerceIn(-maxY, maxY)
        setTransform(Matrix().apply {
            postScale(zoom, zoom, width / 2f, height / 2f)
            postTranslate(panX, panY)
        })
    }

    private companion object {
        private const val MAX_ZOOM = 4f
    }
}
