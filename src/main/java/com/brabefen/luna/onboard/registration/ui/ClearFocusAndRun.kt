/*
 * When invoked, clears focus through the FocusManager first and only then runs onDone.
 */
package com.brabefen.luna.onboard.registration.ui

import androidx.compose.ui.focus.FocusManager

class ClearFocusAndRun(
    private val focusManager: FocusManager,
    private val onDone: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        clearFocusAndInvoke()
    }

    fun clearFocusAndInvoke() {
        focusManager.clearFocus()
        onDone()
    }
}
