/*
 * Click handler for the name field. If the field already has focus, a click empties the shared
 * name. Otherwise it only requests focus and leaves the text as it is.
 */
package com.brabefen.luna.windowactuators.group.view

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

internal class ClearOrFocusAction(
    private val focusRequester: FocusRequester,
    private val focused: MutableState<Boolean>,
    private val groupName: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // The focused flag is kept in sync by FocusChangeHandler, so this reflects the last focus
        // event.
        if (isFocused(focused)) {
            setGroupName(groupName, "")
        } else {
            focusRequester.requestFocus()
        }
    }
}

private fun isFocused(state: MutableState<Boolean>): Boolean = state.value

private fun setGroupName(state: MutableState<String>, value: String) {
    state.value = value
}
