/*
 * Asks Google Play for an in-app review flow and, once that request succeeds, logs an analytics
 * attempt, stores the request date and launches the review dialog. Control passes from the public
 * method through completion listeners into the companion's private handlers, and the result of the
 * launched flow is ignored.
 */
package com.brabefen.luna.promt.review

import android.app.Activity
import android.content.Context
import com.brabefen.luna.analytics.ReviewAnalytics
import com.brabefen.luna.constants.Prefs
import com.google.android.gms.tasks.Task
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import javax.inject.Inject

class GlobalLunaHelper @Inject constructor() : LunaHelperDelegate {
    override fun showLunaInAppReviewDialogRequest(context: Context) {
        val manager = ReviewManagerFactory.create(context)
        val requestTask = manager.requestReviewFlow()
        requestTask.addOnCompleteListener {
            onReviewRequestComplete(
                manager = manager,
                context = context,
                requestTask = it
            )
        }
    }

    companion object {
        private fun onReviewRequestComplete(
            manager: ReviewManager,
            context: Context,
            requestTask: Task<ReviewInfo>
        ) {
            // A failed request does nothing at all, so neither the analytics event nor the stored
            // date changes.
            if (requestTask.isSuccessful) {
                ReviewAnalytics.attemptShowRatingPopup()

                Prefs.setLastInAppReviewRequestDate()

                // The context must be an Activity or this cast throws, and a successful task is
                // expected to hold a non-null ReviewInfo.
                manager.launchReviewFlow(context as Activity, requestTask.result!!).also { task ->
                    task.addOnCompleteListener(::onReviewFlowComplete)
                }
            }
        }

        private fun onReviewFlowComplete(task: Task<Void>) {
            // Nothing to do once the review flow has finished.
        }
    }
}
