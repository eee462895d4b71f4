package com.brabefen.luna.ui.setup.barcode2

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/**
 * Drawn over the camera preview: a dimmed background with a clear, rounded square view finder in the
 * middle (moved by the offsets, kept the minimum padding from the edges). The finder's outline turns
 * the valid colour while a code inside it is being read, the invalid colour when a code lies outside.
 */
class BarcodeOverlay @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {

    private var validColor = Color.GREEN
    private var invalidColor = Color.WHITE
    private var outlineWidth = 4f
    private var roundingRadius = 16f
    private var minimumPadding = 32
    private var verticalOffset = 0f
    private var horizontalOffset = 0f
    private var codeInFinder = false

    private val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x99000000.toInt() }
    private val outlinePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }

    /** Where the view finder is, in this view's coordinates. */
    val viewFinder = RectF()

    fun setViewFinderOutlineValidColor(color: Int) { validColor = color; invalidate() }
    fun setViewFinderOutlineInvalidColor(color: Int) { invalidColor = color; invalidate() }
    fun setViewFinderOutlineWidth(width: Float) { outlineWidth = width; invalidate() }
    fun setViewFinderRoundingRadius(radius: Float) { roundingRadius = radius; invalidate() }
    fun setMinimumViewFinderPadding(padding: Int) { minimumPadding = padding; updateViewFinder(width, height); invalidate() }
    fun setBackgroundOverlayColor(color: Int) { backgroundPaint.color = color; invalidate() }
    fun setViewFinderVerticalOffset(offset: Float) { verticalOffset = offset; updateViewFinder(width, height); invalidate() }
    fun setViewFinderHorizontalOffset(offset: Float) { horizontalOffset = offset; updateViewFinder(width, height); invalidate() }

    /** Whether [box] (view coordinates) lies wholly inside the view finder; the outline shows the answer. */
    fun markCode(box: RectF): Boolean {
        codeInFinder = viewFinder.contains(box)
        postInvalidate()
        return codeInFinder
    }

    fun clearCode() {
        codeInFinder = false
        postInvalidate()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        updateViewFinder(w, h)
    }

    private fun updateViewFinder(w: Int, h: Int) {
        val side = (minOf(w, h) - 2 * minimumPadding).coerceAtLeast(0).toFloat()
        val left = (w - side) / 2 + horizontalOffset
        val top = (h - side) / 2 + verticalOffset
        viewFinder.set(left, top, left + side, top + side)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val hole = Path().apply {
            fillType = Path.FillType.EVEN_ODD
            addRect(0f, 0f, width.toFloat(), height.toFloat(), Path.Direction.CW)
            addRoundRect(viewFinder, roundingRadius, roundingRadius, Path.Direction.CW)
        }
        canvas.drawPath(hole, backgroundPaint)
        outlinePaint.color = if (codeInFinder) validColor else invalidColor
        outlinePaint.strokeWidth = outlineWidth
        canvas.drawRoundRect(viewFinder, roundingRadius, roundingRadius, outlinePaint)
    }
}
