package com.brabefen.luna.utils.libextensions

import android.view.View
import androidx.annotation.ColorInt
import androidx.annotation.StringRes
import com.google.android.material.snackbar.Snackbar

/**
 * The app's short message bar: a [Snackbar] on the given view (usually a screen's coordinator layout),
 * built in steps: `Lunabar.with(view).message(...).duration(...).show()`.
 */
class Lunabar private constructor(private val view: View) {

    private var text: CharSequence = ""
    private var length: Int = Snackbar.LENGTH_LONG
    @ColorInt
    private var color: Int? = null
    private var actionText: CharSequence? = null
    private var actionListener: View.OnClickListener? = null

    fun message(@StringRes messageResId: Int): Lunabar = message(view.context.getString(messageResId))

    fun message(message: CharSequence): Lunabar = apply { text = message }

    /** One of Snackbar's lengths (LENGTH_SHORT -1, LENGTH_LONG 0, LENGTH_INDEFINITE -2) or milliseconds. */
    fun duration(duration: Int): Lunabar = apply { length = duration }

    fun textColor(@ColorInt textColor: Int): Lunabar = apply { color = textColor }

    fun action(text: CharSequence, listener: View.OnClickListener?): Lunabar = apply {
        actionText = text
        actionListener = listener
    }

    fun show(): Snackbar = Snackbar.make(view, text, length).apply {
        color?.let { setTextColor(it) }
        actionText?.let { setAction(it, actionListener) }
        show()
    }

    companion object {
        @JvmStatic
        fun with(view: View): Lunabar = Lunabar(view)
    }
}
