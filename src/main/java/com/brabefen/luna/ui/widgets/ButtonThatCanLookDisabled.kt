/*
 * A button that can wear a custom "looks disabled" drawable state while staying enabled and
 * clickable. Setting looksDisabled stores the flag and calls refreshDrawableState, which makes the
 * framework call onCreateDrawableState again. That method then merges R.attr.looks_disabled into
 * the state set, so selectors keyed on that attribute can change the look.
 */
package com.brabefen.luna.ui.widgets

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton
import com.brabefen.luna.R

class ButtonThatCanLookDisabled : AppCompatButton {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(
        context,
        attrs
    )

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    )

    override fun onCreateDrawableState(extraSpace: Int): IntArray {
        // Asks for one extra slot so that mergeDrawableStates has room for the single
        // looks_disabled entry.
        val drawableState = super.onCreateDrawableState(extraSpace + 1)
        if (_looksDisabled) {
            mergeDrawableStates(drawableState, LOOKS_DISABLED_STATE_SET)
        }
        return drawableState
    }

    // Adds a drawable state that makes the button look disabled while it stays enabled and clickable.
    var looksDisabled: Boolean
        get() = _looksDisabled
        set(looksDisabled) {
            _looksDisabled = looksDisabled
            // Without this, the drawable keeps its old state until something else refreshes it.
            refreshDrawableState()
        }

    private var _looksDisabled = false

    companion object {
        private val LOOKS_DISABLED_STATE_SET: IntArray = intArrayOf(R.attr.looks_disabled)
    }
}
