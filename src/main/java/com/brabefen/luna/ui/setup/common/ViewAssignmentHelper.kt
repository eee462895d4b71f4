package com.brabefen.luna.ui.setup.common

import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.view.isVisible
import com.bumptech.glide.Glide

/**
 * Fills a setup step's hero image, text and up to two buttons in one go. Values are collected by
 * the builder calls and applied by [assign]; a button given no text is hidden, one given text is
 * shown.
 */
class ViewAssignmentHelper @JvmOverloads constructor(
    private val hero: ImageView,
    private val content: TextView,
    private val positiveButton: TextView? = null,
    private val neutralButton: TextView? = null
) {
    private var heroUrl: String? = null
    private var heroRes: Int = 0
    private var contentText: CharSequence? = null
    private var positiveText: CharSequence? = null
    private var neutralText: CharSequence? = null

    fun hero(url: String?) = apply { heroUrl = url; heroRes = 0 }

    fun hero(@DrawableRes res: Int) = apply { heroRes = res; heroUrl = null }

    fun content(text: CharSequence?) = apply { contentText = text }

    fun content(@StringRes res: Int) = apply { contentText = content.context.getText(res) }

    fun posButton(text: CharSequence?) = apply { positiveText = text }

    fun posButton(@StringRes res: Int) = apply { positiveText = content.context.getText(res) }

    fun neutralButton(text: CharSequence?) = apply { neutralText = text }

    fun neutralButton(@StringRes res: Int) = apply { neutralText = content.context.getText(res) }

    fun assign() {
        when {
            heroRes != 0 -> hero.setImageResource(heroRes)
            heroUrl != null -> Glide.with(hero).load(heroUrl).into(hero)
            else -> hero.setImageDrawable(null)
        }
        content.text = contentText
        positiveButton?.let { button(it, positiveText) }
        neutralButton?.let { button(it, neutralText) }
    }

    private fun button(view: TextView, text: CharSequence?) {
        view.text = text
        view.isVisible = text != null
    }
}
