package com.brabefen.luna.utils

/** The inspector of an alert's text that does nothing with it, for alerts shown as they are. */
object EmptyCharSequenceInspector : (CharSequence) -> Unit {
    override operator fun invoke(text: CharSequence) = Unit
}
