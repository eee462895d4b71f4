/*
 * A focus listener that stores the field's focus in shared state before calling the callback, so
 * anything that reads that state agrees with the callback.
 */
package com.brabefen.luna.ui.common.universal.location

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

internal class FocusChangeHandler(
    private val onChange: (Boolean) -> Unit,
    private val focused: MutableState<Boolean>
) : (FocusState) -> Unit {
    override fun invoke(focusState: FocusState) {
        focused.value = focusState.isFocused
        onChange(focused.value)
    }
}
