/*
 * Draws connector lines between pairs of child views of a FrameLayout, looked up by ID. Each
 * connection holds two Targets that cache their found views, plus reusable Paths. onLayout drops
 * and refills those caches. onDraw runs before the children are drawn: it builds a circle around
 * each view, fills both circles, strokes the line between their edges and paints an optional icon
 * at its midpoint. onDrawForeground then outlines the same circles and redraws the icon above the
 * children, reusing the paths and icon bounds set in onDraw for that frame.
 */
package com.brabefen.luna.ui.widgets

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.View
import android.widget.FrameLayout
import androidx.annotation.ColorInt
import androidx.annotation.IdRes
import androidx.core.graphics.drawable.DrawableCompat
import com.brabefen.luna.utils.encapsulatingCircle
import com.brabefen.luna.utils.inflateBy
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

class ConnectedViews : FrameLayout {

    companion object {
        const val NO_COLOR = 0
    }

    /**
     * Keyed by the first view ID, so adding a second connection that starts at the same view
     * replaces the earlier one.
     */
    val connections = HashMap<Int, Connection>()

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val hitRect = Rect()
    private val iconBounds = RectF()

    private var connectionsStrokeWidth = 0f

    private var connectionIconPadding = 0f

    private var connectionIconSize = 0

    /**
     * ARGB fill for the circles drawn under each connected view; the default NO_COLOR (0) is fully
     * transparent.
     */
    private var nodeBackground = 0

    var nodeBackgroundColor: Int
        get() = nodeBackground
        set(value) {
            nodeBackground = value
            invalidate()
        }

    constructor(context: Context) : super(context) {
        initAttributes(context, null, 0, 0)
    }

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : this(context, attrs, defStyleAttr, 0)

    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int,
        defStyleRes: Int
    ) : super(context, attrs, defStyleAttr, defStyleRes) {
        initAttributes(context, attrs, defStyleAttr, defStyleRes)
    }

    fun addConnection(viewId1: Int, viewId2: Int, connectionColor: Int, connectionIconDefinition: ConnectionIconDefinition? = null) {
        connections[viewId1] = Connection(
            Target(viewId1), Target(viewId2), connectionColor, connectionIconDefinition
        )
        // Layout is requested rather than only a redraw, so onLayout refreshes the cached target
        // views.
        requestLayout()
    }

    fun initAttributes(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) {
        val metrics: DisplayMetrics = context.resources.displayMetrics
        // ViewGroups skip onDraw by default; without this no connection would be drawn.
        setWillNotDraw(false)
        // Defaults are given in dp and scaled by screen density, e.g. at density 2 the stroke is 8
        // px, the padding 32 px and the icon 50 px; attrs and styles are not read.
        connectionsStrokeWidth = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 4f, metrics
        )
        connectionIconPadding = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 16f, metrics
        )
        connectionIconSize = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 25f, metrics
        ).toInt()
        nodeBackground = NO_COLOR
    }

    fun getConnectionIconPadding(): Int = connectionIconPadding.toInt()

    fun getConnectionIconSize(): Int = connectionIconSize

    var connectionsStrokeWidthPixels: Int
        get() = connectionsStrokeWidth.toInt()
        set(value) {
            // Negative widths are clamped to 0.
            connectionsStrokeWidth = max(0, value).toFloat()
            invalidate()
        }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        connections.forEach { (_, connection) -> drawConnection(canvas, connection) }
    }

    override fun onDrawForeground(canvas: Canvas) {
        super.onDrawForeground(canvas)
        connections.forEach { (_, connection) -> drawConnectionForeground(canvas, connection) }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // Views may be added, removed or change visibility between layouts, so each Target forgets
        // its view and looks it up again.
        connections.forEach { (_, connection) -> clearViewCaches(connection) }
    }

    fun removeAllConnections() {
        connections.clear()
        requestLayout()
    }

    fun setConnectionIconPadding(value: Int) {
        connectionIconPadding = value.coerceAtLeast(0).toFloat()
        invalidate()
    }

    fun setConnectionIconSize(value: Int) {
        connectionIconSize = value.coerceAtLeast(0)
        invalidate()
    }

    private fun drawConnection(canvas: Canvas, connection: Connection) {
        // A view that is not VISIBLE yields null, so the whole connection, icon included, is
        // skipped.
        val view1 = connection.firstTarget.view ?: return
        val view2 = connection.secondTarget.view ?: return
        val rect1 = connection.firstTarget.rect
        val rect2 = connection.secondTarget.rect

        view1.getHitRect(hitRect)
        rect1.set(hitRect)
        // The rect is reshaped by encapsulatingCircle; the code below treats its width as the
        // circle's diameter.
        rect1.encapsulatingCircle()

        view2.getHitRect(hitRect)
        rect2.set(hitRect)
        rect2.encapsulatingCircle()

        connection.foregroundPath.run {
            reset()
            addOval(rect1, Path.Direction.CW)
            addOval(rect2, Path.Direction.CW)
        }

        // angleB points opposite to angleA, so the line runs from the edge of the first circle to
        // the facing edge of the second. Example: centers (0,0) and (100,0) with radii 10 and 20
        // give angleA 0 and angleB π, so the line starts at (10,0) and ends at (80,0).
        val deltaX = rect2.centerX() - rect1.centerX()
        val deltaY = rect2.centerY() - rect1.centerY()
        val angleA = atan2(deltaY, deltaX)
        val angleB = atan2(-deltaY, -deltaX)
        val radiusA = rect1.width() / 2f
        val radiusB = rect2.width() / 2f
        val startX = rect1.centerX() + cos(angleA) * radiusA
        val startY = rect1.centerY() + sin(angleA) * radiusA
        val endX = rect2.centerX() + cos(angleB) * radiusB
        val endY = rect2.centerY() + sin(angleB) * radiusB

        connection.connectionPath.run {
            reset()
            moveTo(startX, startY)
            lineTo(endX, endY)
            close()
        }

        // The circles are filled before the line is stroked, so the node background sits under
        // each view.
        paint.color = nodeBackground
        paint.style = Paint.Style.FILL
        canvas.drawPath(connection.foregroundPath, paint)

        paint.color = connection.connectionColor
        paint.strokeWidth = connectionsStrokeWidth
        paint.style = Paint.Style.STROKE
        canvas.drawPath(connection.connectionPath, paint)

        // Draw the icon on the center of the path
        connection.iconDefinition?.let {
            val icon = it.calculatedConnectionIcon

            // Midpoint of the line; in the example above this is (45,0).
            val centerX = endX - ((endX - startX) / 2)
            val centerY = endY - ((endY - startY) / 2)

            // connectionIconSize / 2 is integer division, so a 25 px size gives a half of 12 and
            // bounds from 33 to 57 around a center of 45.
            iconBounds.set(
                centerX - connectionIconSize / 2,
                centerY - connectionIconSize / 2,
                centerX + connectionIconSize / 2,
                centerY + connectionIconSize / 2
            )

            icon.setBounds(
                iconBounds.left.toInt(),
                iconBounds.top.toInt(),
                iconBounds.right.toInt(),
                iconBounds.bottom.toInt()
            )

            paint.color = connection.connectionColor
            paint.style = Paint.Style.FILL

            // The bounds grow by the padding only after the icon's bounds are fixed, so the filled
            // disc extends past the icon while the icon keeps its size.
            iconBounds.inflateBy(connectionIconPadding, connectionIconPadding)
            canvas.drawOval(iconBounds, paint)
            icon.draw(canvas)
        }
    }

    private fun drawConnectionForeground(canvas: Canvas, connection: Connection) {
        // Uses the same visibility check as drawConnection, so outlines appear only for
        // connections whose paths were rebuilt this frame.
        if (connection.firstTarget.view == null || connection.secondTarget.view == null) return

        paint.color = connection.connectionColor
        paint.style = Paint.Style.STROKE

        // Redraws the circles as outlines over the children, using whatever stroke width the
        // shared paint last held.
        canvas.drawPath(connection.foregroundPath, paint)

        connection.iconDefinition?.run {
            // The bounds were set in drawConnection, so the icon lands at the same midpoint, now
            // on top of the child views.
            calculatedConnectionIcon.draw(canvas)
        }
    }

    private fun clearViewCaches(connection: Connection) {
        connection.firstTarget.resetView()
        // Reading view right after the reset refills the cache with a fresh findViewById lookup.
        connection.firstTarget.view
        connection.secondTarget.resetView()
        connection.secondTarget.view
    }

    inner class Target(@IdRes private val viewId: Int, val rect: RectF = RectF()) {

        private var cachedView: View? = null

        val view: View?
            get() {
                // A failed lookup leaves the cache null, so the search repeats on each access
                // until the view exists.
                if (cachedView == null) cachedView = findViewById(viewId)
                // A hidden view stays cached; visibility is checked on every read.
                return cachedView?.takeIf { it.visibility == View.VISIBLE }
            }

        fun resetView() {
            cachedView = null
        }
    }

    /**
     * Holds definitions for connections.
     */
    data class Connection(
        val firstTarget: Target,
        val secondTarget: Target,
        var connectionColor: Int = 0,
        val iconDefinition: ConnectionIconDefinition? = null,
        val foregroundPath: Path = Path(),
        val connectionPath: Path = Path()
    )

    /**
     * Represents definition for connection icon
     */
    class ConnectionIconDefinition private constructor(private val connectionIcon: Drawable, private val iconTint: Int, private val hasTint: Boolean) {

        val calculatedConnectionIcon: Drawable

        init {
            // hasTint keeps a requested tint of 0 (transparent) apart from no tint at all.
            calculatedConnectionIcon = if (hasTint) {
                DrawableCompat.wrap(connectionIcon).apply {
                    DrawableCompat.setTint(this, iconTint)
                }
            } else {
                connectionIcon
            }
        }

        companion object Factory {
            /**
             * A null tint leaves the drawable untinted; any other value, 0 included, is applied
             * once when the definition is built.
             */
            fun create(connectionIcon: Drawable, @ColorInt iconTint: Int? = null) =
                ConnectionIconDefinition(connectionIcon, iconTint ?: 0, iconTint != null)
        }
    }
}
