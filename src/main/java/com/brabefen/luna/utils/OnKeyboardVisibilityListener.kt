package com.brabefen.luna.utils

/** Told when the soft keyboard of a screen shows or hides (see [addKeyboardStateListener]). */
interface OnKeyboardVisibilityListener {
    fun onKeyboardShow()

    fun onKeyboardHide()
}
