package com.brabefen.luna.brandproxy

/** Values the app takes from the remote configuration of its brand. */
interface RemoteConfigDelegate {
    /** Least time (ms) between two prompts that Auto-Unlock was stopped by the system. */
    fun getInterruptionAutoUnlockPromptInterval(): Long

    fun inAppReviewDaysAfterAppInstall(): Int

    fun inAppReviewDaysAfterFirstSuccessfulLockOperation(): Int

    fun inAppReviewRequiredSuccessfulLockOperations(): Int
}
