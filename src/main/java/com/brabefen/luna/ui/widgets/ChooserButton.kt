package com.brabefen.luna.ui.widgets

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import androidx.annotation.DrawableRes
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import coil.imageLoader
import coil.request.Disposable
import coil.request.ImageRequest

/** A tappable line of text with an image at its start, e.g. the chosen event or time of a smart alert. */
class ChooserButton(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs) {

    init {
        isClickable = true
        isFocusable = true
    }

    private var imageRequest: Disposable? = null

    /** Shows [placeholder] at the start, then the image at [url] once it has loaded (none: the placeholder stays). */
    fun setLeftImage(url: String?, @DrawableRes placeholder: Int) {
        imageRequest?.dispose()
        imageRequest = null
        setStartImage(ContextCompat.getDrawable(context, placeholder))
        if (url != null) {
            imageRequest = context.imageLoader.enqueue(
                ImageRequest.Builder(context).data(url).target { setStartImage(it) }.build(),
            )
        }
    }

    private fun setStartImage(drawable: Drawable?) {
        setCompoundDrawablesRelativeWithIntrinsicBounds(drawable, null, null, null)
    }
}
