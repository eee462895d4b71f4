/*
 * The three step methods all go through setProgress, which clamps to 0..bubbleCount and redraws;
 * onDraw divides the width into bubbleCount equal slots and centres one bubble in each.
 */
package com.brabefen.luna.ui.widgets

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/**
 * A row of bubbles that tells how far a step-by-step flow has come: the first [progress] bubbles are
 * filled, the rest outlined. The steps move it one bubble at a time.
 */
class ProgressBubblesView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {

    /**
     * Changing this neither clamps progress nor redraws by itself; the next step call clamps
     * against it.
     */
    var bubbleCount: Int = DEFAULT_BUBBLE_COUNT

    var progress: Int = 0
        private set

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeWidth = 2f * resources.displayMetrics.density }

    fun incrementProgress() {
        setProgress(progress + 1)
    }

    fun decrementProgress() {
        setProgress(progress - 1)
    }

    fun clearProgress() {
        setProgress(0)
    }

    private fun setProgress(value: Int) {
        // With 7 bubbles, incrementing at 7 stays 7 and decrementing at 0 stays 0.
        progress = value.coerceIn(0, bubbleCount)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Avoids dividing by zero below.
        if (bubbleCount <= 0) return
        val slot = width.toFloat() / bubbleCount
        // Width 700, 7 bubbles, height 40: slot 100, radius 40 / 2 * 0.6 = 12.
        val radius = minOf(slot, height.toFloat()) / 2f * 0.6f
        for (i in 0 until bubbleCount) {
            paint.color = if (i < progress) FILLED_COLOR else EMPTY_COLOR
            paint.style = if (i < progress) Paint.Style.FILL else Paint.Style.STROKE
            canvas.drawCircle(slot * i + slot / 2f, height / 2f, radius, paint)
        }
    }

    companion object {
        const val DEFAULT_BUBBLE_COUNT = 7
        private val FILLED_COLOR = Color.rgb(0x1E, 0x6F, 0xD9)
        private val EMPTY_COLOR = Color.rgb(0x9E, 0x9E, 0x9E)
    }
}
