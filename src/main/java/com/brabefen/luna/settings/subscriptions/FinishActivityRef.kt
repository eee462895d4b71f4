package com.brabefen.luna.settings.subscriptions

// Callback that finishes the activity when invoked
class FinishActivityRef(private val activity: VideoStreamingSubscriptionActivity) :
    () -> Unit {
    fun finishActivity() {
        activity.finish()
    }

    /**
     * Lets this object be passed wherever a () -> Unit callback is expected.
     */
    override fun invoke() {
        finishActivity()
    }
}
