package com.brabefen.luna.onboard.registration.vm

/** One-shot events of the create-account screen, sent through the view model's event flow. */
sealed class SetupCreateAccountViewState {
    /** A code was sent (or its countdown still runs, [isContinue]) to [identifier] for the step of [stepToken]. */
    data class PhoneVerificationSent(
        val stepToken: String,
        val identifier: String,
        val isContinue: Boolean = false,
        val isNeedCaptcha: Boolean = false,
    ) : SetupCreateAccountViewState()

    /** The third-party account needs an identifier before sign-in can finish. */
    data class NavigateThirdParty(val identifier: String, val credential: String, val stepToken: String) :
        SetupCreateAccountViewState()

    data class PrivacyClick(val privacyUrl: String) : SetupCreateAccountViewState()
    data object LoginSuccess : SetupCreateAccountViewState()
    data object NONE : SetupCreateAccountViewState()
}
