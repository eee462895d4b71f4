/*
 * Lays out the OTP verification screen from one OTPUiState snapshot: a padded, full-size
 * constraint layout holds the code entry content, and state flags add overlays on top. Verifying
 * and resending each show a spinner modal, and an incorrect code shows a dismissible negative
 * banner. The state's one-time event is mapped to the matching navigation callback, and other
 * event values do nothing.
 */
package com.brabefen.luna.onboard.common

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.constraintlayout.compose.ConstraintLayout
import com.brabefen.luna.analytics.registration.RegistrationTrackingEventTrigger
import com.brabefen.luna.onboard.common.vm.OTPUiState
import com.brabefen.luna.onboard.common.vm.OnboardVerifyViewModel
import com.brabefen.luna.ui.common.BannerState
import com.pelnetro.design.composables.PelneTroProgressSpinnerModal
import com.pelnetro.design.composables.banner.BannerType
import com.pelnetro.design.theme.MainTheme

/**
 * Holds one state snapshot plus every callback the screen needs; all fields are read-only, so the
 * drawn screen reflects only the state passed in at construction.
 */
class OnboardVerifyContentBody (
    private val state: OTPUiState,
    private val bannerState: BannerState,
    private val onPhoneVerified: (String) -> Unit,
    private val onNavigateWelcomeBack: (String) -> Unit,
    private val onNavigateAccountExists: () -> Unit,
    private val onEditPhone: () -> Unit,
    private val onResend: () -> Unit,
    private val onFocusChanged: (Boolean) -> Unit,
    private val onTrackingEvent: (RegistrationTrackingEventTrigger) -> Unit,
    private val onCallSupport: () -> Unit,
    private val focusRequesters: List<FocusRequester>,
    private val onDigitChanged: (Int, String) -> Unit,
    private val keyboardController: SoftwareKeyboardController,
    private val onSubmit: () -> Unit,
    private val onCancel: () -> Unit,
    private val onAlternateVerify: () -> Unit,
    ){

    @Composable
    fun renderContent(it: PaddingValues) {
        val countTime = state.countTime
        ConstraintLayout(
            modifier = Modifier
                .fillMaxSize()
                .padding(MainTheme.dimens.spacing16)
        ) {
            // Input callbacks go to the inner content; the three navigation callbacks are not
            // passed down and fire only from the one-time event effect below.
            OnboardVerifyConstraintContent(
                state = state,
                countTime = countTime,
                onEditPhone = onEditPhone,
                onResend = onResend,
                onFocusChanged = onFocusChanged,
                onTrackingEvent = onTrackingEvent,
                onCallSupport = onCallSupport,
                focusRequesters = focusRequesters,
                onDigitChanged = onDigitChanged,
                keyboardController = keyboardController,
                onSubmit = onSubmit,
                onCancel = onCancel,
                onAlternateVerify = onAlternateVerify,
            )
        }

        // Loading Verify
        if (state.verifying) {
            // Runs on each recomposition while verifying, dropping focus from the digit fields
            // that sit beneath the modal.
            LocalFocusManager.current.clearFocus()
            PelneTroProgressSpinnerModal(message = stringResource(id = R.string.verifying))
        }

        // Errors
        if (state.incorrectVerifyCode){
            // Shown once each time incorrectVerifyCode becomes true, not on every recomposition.
            val incorrectCodeMessage = stringResource(R.string.incorrect_code)
            // stringResource is composable and cannot run inside the effect's coroutine, so the
            // message is resolved first and captured.
            LaunchedEffect(Unit) {
                bannerState.showBanner(
                    message = incorrectCodeMessage,
                    type = BannerType.NEGATIVE_BANNER,
                    isDismissible = true
                )
            }
        }

        // Checked separately from verifying, so both spinners are drawn if both flags are set.
        if(state.resending) {
            PelneTroProgressSpinnerModal(message = stringResource(R.string.otp_sms_sent))
        }

        val event = state.oneTimeEvent
        // Keyed on the event value: the effect restarts, and its navigation runs, only when
        // oneTimeEvent changes to an unequal value, not on ordinary recompositions.
        LaunchedEffect(event) {
            when (val currentEvent = state.oneTimeEvent) {
                is OnboardVerifyViewModel.OneTimeEvent.PhoneVerified -> {
                    // The event's step token is handed to the caller's callback unchanged.
                    onPhoneVerified(currentEvent.stepToken)
                }

                is OnboardVerifyViewModel.OneTimeEvent.NavigateWelcomeBack -> {
                    onNavigateWelcomeBack(currentEvent.stepToken)
                }

                is OnboardVerifyViewModel.OneTimeEvent.NavigateAccountExists -> {
                    onNavigateAccountExists()
                }

                else -> {}
            }
        }
    }
}
