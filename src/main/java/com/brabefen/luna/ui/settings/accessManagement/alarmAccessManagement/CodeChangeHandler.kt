/*
 * Builds a text-change callback that writes each new string into the shared code state.
 */
package com.brabefen.luna.ui.settings.accessManagement.alarmAccessManagement

import androidx.compose.runtime.MutableState

internal fun CodeChangeHandler(personalCodeState: MutableState<String>) = { it: String ->
    personalCodeState.value = it
}
