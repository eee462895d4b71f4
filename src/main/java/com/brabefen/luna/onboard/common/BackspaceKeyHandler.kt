/*
 * Handles a delete key press for one box in a row of one-character fields. An empty box hands
 * focus to the previous box and clears it, and a filled box is cleared in place. The new box index
 * goes into focusRequestIndex, which FocusAndShowKeyboard reads.
 */
package com.brabefen.luna.onboard.common

import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.nativeKeyCode

internal class BackspaceKeyHandler(
    private val currentText: String,
    private val index: Int,
    private val focusRequesters: List<FocusRequester>,
    private val onValueChange: (Int, String) -> Unit
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        return handleBackspace(event)
    }

    fun handleBackspace(event: KeyEvent): Boolean {
        // Every delete key event returns true and is consumed, even at index 0 with empty text,
        // where nothing changes. Example: index 2 with empty text focuses box 1, clears it and
        // sets focusRequestIndex to 1.
        return if (event.key.nativeKeyCode == android.view.KeyEvent.KEYCODE_DEL) {
            if (currentText.isEmpty() && index != 0) {
                focusRequesters[index - 1].requestFocus()
                onValueChange(index - 1, "")
                focusRequestIndex = index - 1
            } else if (currentText.isNotEmpty()) {
                onValueChange(index, "")
            }
            true
        } else {
            false
        }
    }
}
