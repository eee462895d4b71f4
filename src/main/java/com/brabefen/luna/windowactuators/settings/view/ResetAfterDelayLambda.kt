/*
 * Clears an error flag, waits 400 ms, then runs the callback stored in a state.
 */
package com.brabefen.luna.windowactuators.settings.view

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

class ResetAfterDelayLambda(
    private val errorFlag: MutableState<Boolean>,
    private val callbackState: MutableState<() -> Unit>
) {
    suspend operator fun invoke() {
        setErrorFlag(errorFlag, false)
        delay(400L)
        // The state is read after the delay, so a callback replaced during the wait is the one
        // that runs.
        getCallbackState(callbackState)()
    }
}

private fun setErrorFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getCallbackState(state: MutableState<() -> Unit>): () -> Unit = state.value
