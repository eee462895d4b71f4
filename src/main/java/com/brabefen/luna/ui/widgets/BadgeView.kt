package com.brabefen.luna.ui.widgets

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

/**
 * A frame that draws a badge at the top end corner of itself or of one of its children: a small
 * dot, or a picture (such as a user's photo) when one is set.
 */
class BadgeView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr) {

    enum class Visibility {
        VISIBLE,
        INVISIBLE,
    }

    private class Badge(var visible: Boolean, var drawable: Drawable?)

    private val badges = HashMap<View?, Badge>()
    private val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.RED }
    private val badgeSize = resources.displayMetrics.density * BADGE_SIZE_DP

    init {
        setWillNotDraw(false)
    }

    /** Shows or hides the badge of the whole view. */
    fun setBadgeVisibility(visibility: Visibility) = setBadgeVisibilityForChild(null, visibility)

    fun setBadgeVisibilityForChild(child: View?, visibility: Visibility) {
        badges.getOrPut(child) { Badge(false, null) }.visible = visibility == Visibility.VISIBLE
        invalidate()
    }

    /** Draws [drawable] as the badge of [child] (a dot when null). */
    fun setBadgeForChild(child: View?, drawable: Drawable?) {
        badges.getOrPut(child) { Badge(true, null) }.drawable = drawable
        invalidate()
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        for ((child, badge) in badges) {
            if (!badge.visible) continue
            val right = if (child == null) width.toFloat() else child.right.toFloat()
            val top = if (child == null) 0f else child.top.toFloat()
            val drawable = badge.drawable
            if (drawable != null) {
                drawable.setBounds((right - badgeSize).toInt(), top.toInt(), right.toInt(), (top + badgeSize).toInt())
                drawable.draw(canvas)
            } else {
                canvas.drawCircle(right - badgeSize / 2, top + badgeSize / 2, badgeSize / 2, dotPaint)
            }
        }
    }

    private companion object {
        const val BADGE_SIZE_DP = 10f
    }
}
