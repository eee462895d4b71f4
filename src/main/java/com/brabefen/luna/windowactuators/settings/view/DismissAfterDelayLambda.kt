/*
 * Clears the shared error flag, waits 400 ms, then runs the dismiss callback, all inside one
 * suspending call.
 */
package com.brabefen.luna.windowactuators.settings.view

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

class DismissAfterDelayLambda(
    private val onDismiss: () -> Unit,
    private val errorFlag: MutableState<Boolean>
) {
    suspend operator fun invoke() {
        setErrorFlag(errorFlag, false)
        // If the coroutine is cancelled during this wait, onDismiss is skipped.
        delay(400L)
        onDismiss()
    }
}

private fun setErrorFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
