/*
 * Waits 400 ms, then sets the given visibility flag to true.
 */
package com.brabefen.luna.multiprotocolgateway.wifi.view

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

suspend fun delayedShowCoroutine(
    visibleState: MutableState<Boolean>
) {
    delay(400)
    visibleState.value = true
}
