package com.brabefen.luna.multiprotocolgateway.wifi.view

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/**
 * Purpose: Sets the flag after a short delay.
 * Inputs: showFlagState.
 * Outputs: Sets flag true after delay.
 */
suspend fun showFlagAfterDelay(showFlagState: MutableState<Boolean>) {
    // If the coroutine is cancelled during this 400 ms wait, the flag is never set.
    delay(400L)
    writeFlag(showFlagState, true)
}
