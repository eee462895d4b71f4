package com.brabefen.luna.ui.settings.accessManagement.alarmAccessManagement

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

internal fun ClearOrFocusAction(
    focusRequester: FocusRequester,
    focusedState: MutableState<Boolean>,
    personalCodeState: MutableState<String>
) = {
    // if the field is focused, clear it, otherwise focus on the field
    if (focusedState.value) {
        // Focus is left unchanged here, so the next tap clears again.
        personalCodeState.value = ""
    } else {
        focusRequester.requestFocus()
    }
}
