/*
 * Focus listener that copies the input's focus state into the shared focused flag.
 * ClearOrFocusAction reads that flag when the field is clicked.
 */
package com.brabefen.luna.windowactuators.group.view

import androidx.compose.runtime.MutableState

internal class FocusChangeHandler(
    private val focused: MutableState<Boolean>,
) : (androidx.compose.ui.focus.FocusState) -> Unit {
    override fun invoke(state: androidx.compose.ui.focus.FocusState) {
        setFocused(focused, state.isFocused)
    }
}

private fun setFocused(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
