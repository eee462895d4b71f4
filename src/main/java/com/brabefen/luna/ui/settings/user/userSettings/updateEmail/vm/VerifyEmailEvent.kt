package com.brabefen.luna.ui.settings.user.userSettings.updateEmail.vm

/** One-time events of the email code screen. */
sealed class VerifyEmailEvent {
    /** The code was right: the account's email is now [email]. */
    data class EmailVerified(val email: String) : VerifyEmailEvent()

    data object ShowBannerVerifyFail : VerifyEmailEvent()

    data object ShowBannerReachAttempt : VerifyEmailEvent()
}
