package com.brabefen.luna.ui.widgets

/** Told by a text watcher whether the text, after an edit, is valid. */
interface TextValidityCallback {
    fun onValidSequence(sequence: CharSequence)

    fun onInvalidSequence(sequence: CharSequence)
}
