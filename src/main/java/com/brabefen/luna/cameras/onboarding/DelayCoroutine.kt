/*
 * Suspends the calling coroutine for a fixed half second.
 */
package com.brabefen.luna.cameras.onboarding

import kotlinx.coroutines.delay

internal suspend fun delayCoroutine() {
    delay(500)
}
