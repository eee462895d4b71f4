package com.brabefen.luna.ui.common.universal.setting

import kotlinx.coroutines.delay

/**
 * @param onStart action run right away
 * @param onReady action run 400 ms after [onStart]
 */
internal suspend fun DelayedCallback(
    onStart: () -> Unit,
    onReady: () -> Unit,
) {
    onStart.invoke()
    // If the coroutine is cancelled during this delay, onReady never runs.
    delay(400)
    onReady.invoke()
}
