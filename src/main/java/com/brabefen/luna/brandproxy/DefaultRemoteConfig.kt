package com.brabefen.luna.brandproxy

import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton

/**
 * The remote configuration service is not part of this build: the app runs on the defaults that
 * stand when no remote value has been fetched.
 */
@Singleton
class DefaultRemoteConfig @Inject constructor() : RemoteConfigDelegate {
    override fun getInterruptionAutoUnlockPromptInterval(): Long = TimeUnit.DAYS.toMillis(1)

    override fun inAppReviewDaysAfterAppInstall(): Int = 7

    override fun inAppReviewDaysAfterFirstSuccessfulLockOperation(): Int = 3

    override fun inAppReviewRequiredSuccessfulLockOperations(): Int = 5
}
