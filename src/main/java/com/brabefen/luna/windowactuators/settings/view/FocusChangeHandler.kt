/*
 * Mirrors the input field's focus into setHasError, which is true while the field is focused and
 * false once focus leaves.
 */
package com.brabefen.luna.windowactuators.settings.view

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

internal class FocusChangeHandler(private val setHasError: MutableState<Boolean>) {

    fun updateFocus(focusState: FocusState) {
        setHasError.value = focusState.isFocused
    }
}
