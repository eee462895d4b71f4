/*
 * Only afterTextChanged acts, measuring the whole text, so one of the two callbacks fires after
 * every edit even when validity is unchanged.
 */
package com.brabefen.luna.ui.widgets

import android.text.Editable
import android.text.TextWatcher

/** Tells [callback] after each edit whether the text has exactly [validLength] characters. */
class TextLengthValidityTextWatcher(
    private val callback: TextValidityCallback,
    private val validLength: Int
) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

    override fun afterTextChanged(s: Editable) {
        // Longer and shorter text are both invalid.
        if (s.length == validLength) callback.onValidSequence(s) else callback.onInvalidSequence(s)
    }
}
