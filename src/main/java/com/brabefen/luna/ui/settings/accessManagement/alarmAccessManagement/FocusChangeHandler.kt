/*
 * Builds a focus-change callback that copies whether the field has focus into the shared boolean
 * state.
 */
package com.brabefen.luna.ui.settings.accessManagement.alarmAccessManagement

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

internal fun FocusChangeHandler(focusedState: MutableState<Boolean>) = { it: FocusState ->
    focusedState.value = it.isFocused
}
