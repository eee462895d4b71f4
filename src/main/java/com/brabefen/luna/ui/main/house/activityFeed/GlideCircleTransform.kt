/*
 * A Glide transformation that center-crops a bitmap to a square and paints it as an anti-aliased
 * circle into an ARGB_8888 bitmap. transform ignores the requested output size and hands the
 * bitmap straight to cropToCircle.
 */
package com.brabefen.luna.ui.main.house.activityFeed

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Shader
import androidx.compose.runtime.internal.StabilityInferred
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import java.security.MessageDigest

@StabilityInferred(parameters = 1)
class GlideCircleTransform : BitmapTransformation() {
    fun cropToCircle(pool: BitmapPool, source: Bitmap?): Bitmap? {
        if (source == null) return null
        // The side is the shorter edge, and the offsets center the square. For example, 300x200
        // gives size 200, xOffset 50 and yOffset 0.
        val size = source.width.coerceAtMost(source.height)
        val xOffset = (source.width - size) / 2
        val yOffset = (source.height - size) / 2
        val bitmap = Bitmap.createBitmap(source, xOffset, yOffset, size, size)
        // Takes a pooled bitmap of exactly this size if the pool returns one, and allocates a new
        // one otherwise.
        val returnValue = pool[size, size, Bitmap.Config.ARGB_8888]
            ?: Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(returnValue)
        val paint = Paint()
        val shader = BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        paint.setShader(shader)
        paint.isAntiAlias = true
        // The radius is half the side, so the circle touches all four edges. The clamped shader
        // fills it with the cropped image, and nothing is drawn outside it.
        val r = size / 2f
        canvas.drawCircle(r, r, r, paint)
        return returnValue
    }

    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap? {
        return cropToCircle(pool, toTransform)
    }

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {}
}
