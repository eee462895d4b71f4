/*
 * Adapts a Boolean listener into a FocusState callback, forwarding only isFocused each time focus
 * state is reported.
 */
package com.brabefen.luna.onboard.registration.ui

import androidx.compose.ui.focus.FocusState

class FocusChangeCallback(private val onChanged: (Boolean) -> Unit) : (FocusState) -> Unit {
    override fun invoke(focusState: FocusState) {
        onFocusChanged(focusState)
    }

    fun onFocusChanged(focusState: FocusState) {
        onChanged(focusState.isFocused)
    }
}
