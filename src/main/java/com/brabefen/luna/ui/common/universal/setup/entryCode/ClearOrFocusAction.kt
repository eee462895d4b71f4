/*
 * Acts as a click handler that clears the entry code while the field has focus, and otherwise asks
 * for focus on the field.
 */
package com.brabefen.luna.ui.common.universal.setup.entryCode

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

import com.brabefen.luna.ui.settings.accessManagement.entrycode.EntryCodeViewModel

class ClearOrFocusAction(
    private val focusRequester: FocusRequester,
    private val isFocused: MutableState<Boolean>,
    private val viewModel: EntryCodeViewModel,
    private val codeState: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // With focus already held, clearing goes through the same onValueChange call as typed
        // input, with an empty string as the value.
        if (isFocused.value) {
            onValueChange(viewModel, codeState, "")
        } else {
            focusRequester.requestFocus()
        }
    }
}
