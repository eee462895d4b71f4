package com.brabefen.luna.cameras.livestream.viewmodel

import com.brabefen.luna.cameras.livestream.LiveStreamState
import kotlinx.coroutines.delay

/**
 * Cancelled by wakeUpCamera once the request returns, so fast wake-ups never show WakingUp.
 */
suspend fun CameraLiveStreamViewModel.setWakingUpAfterDelay() {
    delay(500L) // delay so that we don't show waking up when it's super quick

    val flow = liveStreamState
    while (true) {
        val oldState = flow.value
        val newState = LiveStreamState.WakingUp
        // Retries until the swap wins; any current state is overwritten.
        if (flow.compareAndSet(oldState, newState)) {
            break
        }
    }
}
