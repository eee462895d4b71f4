/*
 * Adapts a focus-change callback into a Boolean one, forwarding only whether the element is
 * currently focused.
 */
package com.brabefen.luna.onboard.forgotpwd.ui

import androidx.compose.ui.focus.FocusState

internal class FocusChangeListener(
    private val onChange: (Boolean) -> Unit
) : (FocusState) -> Unit {

    override fun invoke(focusState: FocusState) {
        onChange(focusState.isFocused)
    }

}
