/*
 * Maps a create-account view state to the matching navigation callbacks. For third-party
 * navigation, phone verification and privacy clicks, onNavigate runs first and then the specific
 * callback, using fields read from the state. Login success calls only onLoginSuccess. Any other
 * state does nothing.
 */
package com.brabefen.luna.onboard.registration.ui

import com.brabefen.luna.onboard.registration.vm.SetupCreateAccountViewState

suspend fun ViewStateEffectHandler(
    state: SetupCreateAccountViewState,
    onNavigate: () -> Unit,
    onThirdPartyNavigate: (identifier: String, credential: String, stepToken: String) -> Unit,
    onPhoneVerificationSent: (
        stepToken: String,
        identifier: String,
        showFrequentOperation: Boolean,
        requireRecaptcha: Boolean
    ) -> Unit,
    onLoginSuccess: () -> Unit,
    onPrivacyClick: (privacyUrl: String) -> Unit
) {
    when (state) {
        is SetupCreateAccountViewState.NavigateThirdParty -> {
            onNavigate()
            onThirdPartyNavigate(
                state.identifier, state.credential, state.stepToken
            )
        }

        is SetupCreateAccountViewState.PhoneVerificationSent -> {
            onNavigate()
            // Arguments are positional: isContinue becomes showFrequentOperation and isNeedCaptcha
            // becomes requireRecaptcha.
            onPhoneVerificationSent(
                state.stepToken,
                state.identifier,
                state.isContinue,
                state.isNeedCaptcha
            )
        }

        is SetupCreateAccountViewState.LoginSuccess -> {
            // Unlike the other branches, onNavigate is not called here.
            onLoginSuccess()
        }

        is SetupCreateAccountViewState.PrivacyClick -> {
            onNavigate()
            onPrivacyClick(state.privacyUrl)
        }

        else -> Unit
    }
}
