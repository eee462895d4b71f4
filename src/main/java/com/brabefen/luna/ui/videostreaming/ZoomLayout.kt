/*
 * Every touch goes to the scale detector from both the intercept and the touch handler, and the
 * running scale is set on each child, which grows around its own pivot.
 */
package com.brabefen.luna.ui.videostreaming

import android.content.Context
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.widget.FrameLayout

/** Holds the video's view and lets a pinch enlarge it (1× to 4×); a tap still reaches the view. */
class ZoomLayout(context: Context) : FrameLayout(context) {

    /**
     * Kept across pinches, so a new pinch starts from the last zoom.
     */
    private var scale = 1f

    private val detector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            // Scale 3 times factor 1.5 gives 4.5, which is clamped to 4.
            scale = (scale * detector.scaleFactor).coerceIn(1f, 4f)
            for (i in 0 until childCount) {
                getChildAt(i).scaleX = scale
                getChildAt(i).scaleY = scale
            }
            return true
        }
    })

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        detector.onTouchEvent(ev)
        return ev.pointerCount > 1
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        detector.onTouchEvent(event)
        return event.pointerCount > 1 || super.onTouchEvent(event)
    }
}
