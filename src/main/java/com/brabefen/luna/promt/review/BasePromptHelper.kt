package com.brabefen.luna.promt.review

import com.brabefen.luna.brandproxy.RemoteConfigDelegate
import com.brabefen.luna.constants.Prefs
import java.util.concurrent.TimeUnit

/**
 * Rules shared by the review prompts: each kind of prompt is asked at most once in
 * [PROMPT_INTERVAL_DAYS], counted from the date its last request was stamped.
 */
abstract class BasePromptHelper(@JvmField protected val remoteConfig: RemoteConfigDelegate) {

    /** When the app was installed, in epoch milliseconds. */
    abstract fun getAppInstallDate(): Long

    /** The rating dialog has not been asked within the interval. */
    fun isReadyForReview(): Boolean = isIntervalOver(Prefs.getLastRatingRequestDate())

    /** The store's in-app review has not been requested within the interval. */
    fun isReadyForInAppReview(): Boolean = isIntervalOver(Prefs.getLastInAppReviewRequestDate())

    private fun isIntervalOver(lastRequest: Long): Boolean =
        System.currentTimeMillis() - lastRequest >= TimeUnit.DAYS.toMillis(PROMPT_INTERVAL_DAYS)

    companion object {
        const val PROMPT_INTERVAL_DAYS = 90L
    }
}
