package com.brabefen.luna.ui.common.universal.setting

import kotlinx.coroutines.delay

// Runs the first step, waits 400 ms, then runs the follow-up.
suspend fun BannerFlashLambda(flashStep: () -> Unit, onFailureReady: () -> Unit) {
    flashStep()
    // Cancellation during this wait skips onFailureReady.
    delay(400)
    onFailureReady()
}
