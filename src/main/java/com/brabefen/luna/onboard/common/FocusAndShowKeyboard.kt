/*
 * Focuses the field at focusRequestIndex, which the backspace and input handlers update, and then
 * asks the keyboard to show.
 */
package com.brabefen.luna.onboard.common

import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController

internal class FocusAndShowKeyboard(
    private val focusRequesters: List<FocusRequester>,
    private val keyboardController: SoftwareKeyboardController?
) : () -> Unit {
    override fun invoke() {
        focusAndShowKeyboard()
    }

    fun focusAndShowKeyboard() {
        // focusRequestIndex must be a valid index into focusRequesters. With a null
        // keyboardController, only focus moves.
        focusRequesters[focusRequestIndex].requestFocus()
        keyboardController?.show()
    }
}
