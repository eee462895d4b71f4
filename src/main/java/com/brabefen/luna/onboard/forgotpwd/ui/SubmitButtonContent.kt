package com.brabefen.luna.onboard.forgotpwd.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.res.stringResource

import com.brabefen.luna.R
import com.brabefen.luna.onboard.common.PhoneState
import com.brabefen.luna.onboard.common.PhoneStatus
import com.brabefen.luna.onboard.forgotpwd.vm.ForgotMyPwdUiState
import com.brabefen.luna.ui.common.BannerState
import com.brabefen.luna.utils.BrabeFenUtilsKt
import com.brabefen.luna.utils.phone.CountryBean
import com.pelnetro.design.composables.banner.BannerType
import com.pelnetro.design.composables.button.PelneTroPrimaryButton
import com.brabefen.luna.onboard.common.ResetPasswordState
import com.brabefen.luna.onboard.common.ResetPasswordStatus
import com.brabefen.luna.onboard.common.SinglePasswordState
import com.brabefen.luna.onboard.common.SinglePasswordStatus

/**
 * Submit button for the forgot-password phone form, built from values captured at construction.
 */
internal class SubmitButtonContent(
    private val isLoading: Boolean,
    private val focusManager: FocusManager,
    private val phoneState: MutableState<PhoneState>,
    private val bannerState: BannerState,
    private val invalidPhoneMessage: String,
    private val onInvalidPhone: (() -> Unit)?,
    private val uiState: ForgotMyPwdUiState,
    private val onPhoneSubmit: (String) -> Unit,
) {
    @Composable
    fun Content() {
        val submitButtonText = stringResource(id = R.string.tv_get_recovery_email)
        // Stays disabled while loading, so a repeat submit cannot fire during a request.
        val isButtonEnabled =
            phoneState.value.isPhoneNumberValid() && isLoading.not()
        PelneTroPrimaryButton(
            text = submitButtonText,
            enabled = isButtonEnabled,
            onClick = {
                focusManager.clearFocus()
                if (phoneState.value.phoneStatus() == PhoneStatus.NotValid) {
                    bannerState.showBanner(
                        message = invalidPhoneMessage,
                        type = BannerType.NEGATIVE_BANNER,
                        dismissible = true
                    )
                    // The callback is optional, so the banner alone may be the only response.
                    onInvalidPhone?.invoke()
                } else {
                    // With no country list or no region match, the dial code is empty and the
                    // number goes out without it.
                    val phoneDialCode = uiState.countryList?.find { countryBean: CountryBean ->
                        countryBean.code == phoneState.value.regionCode
                    }?.dialCode ?: ""
                    val phoneAndDialCode =
                        phoneDialCode + BrabeFenUtilsKt.removeZeroPrefix(phoneState.value.phoneNumber)

                    onPhoneSubmit(phoneAndDialCode)
                }
            })
    }

}

/**
 * Content of the submit button for a reset password screen.
 *
 * @param resetPasswordState The state of the reset password operation.
 * @param isSubmitting A flag indicating whether the submission is in progress.
 * @param focusManager The focus manager for handling focus-related operations.
 * @param passwordState The state of the password.
 * @param bannerState The state of the banner used for displaying messages.
 * @param negativeMessage The message to display when the password is not strong enough.
 * @param mismatchMessage The message to display when the passwords do not match.
 * @param onDismiss Callback to be invoked when the entered passwords are rejected.
 * @param onSubmit Callback function for submitting the new password and confirmation password.
 * @param confirmPasswordState The state of the confirmation password.
 * @param showNegative Mutable state indicating whether to display a negative message.
 * @param showMismatch Mutable state indicating whether to display a mismatch message.
 */
@Composable
internal fun submitButtonContent(resetPasswordState: ResetPasswordState,
                                 isSubmitting: Boolean,
                                 focusManager: FocusManager,
                                 passwordState: SinglePasswordState,
                                 bannerState: BannerState,
                                 negativeMessage: String,
                                 mismatchMessage: String,
                                 onDismiss: (() -> Unit)?,
                                 onSubmit: (String, String) -> Unit,
                                 confirmPasswordState: SinglePasswordState,
                                 showNegative: MutableState<Boolean>,
                                 showMismatch: MutableState<Boolean>) {
    // Clicks are disabled while isSubmitting is true, so a pending submission cannot trigger a
    // second onSubmit. Focus is cleared on every click, whether the passwords are rejected or
    // submitted.
    PelneTroPrimaryButton(
        buttonText = stringResource(2132087283),
        enabled = resetPasswordState.canSubmitNewPwd() && !isSubmitting,
        onClick = {
            focusManager.clearFocus()
            if (passwordState.passwordStatus() == SinglePasswordStatus.NotStrong) {
                // Strength is checked before the match, so a weak password shows only the
                // strength message even if the two entries also differ.
                bannerState.showBanner(
                    message = negativeMessage,
                    bannerType = BannerType.NEGATIVE_BANNER,
                    isDismissable = true
                )
                setShowNegative(showNegative, true)
                // onDismiss is optional; when it is null, a rejection only shows the banner
                // and sets the flags.
                onDismiss?.invoke()
            } else if (resetPasswordState.resetPasswordStatus() == ResetPasswordStatus.NotMatch) {
                bannerState.showBanner(
                    message = mismatchMessage,
                    bannerType = BannerType.NEGATIVE_BANNER,
                    isDismissable = true
                )
                // A mismatch sets showNegative as well as showMismatch. The strength branch
                // leaves showMismatch as it was.
                setShowNegative(showNegative, true)
                setShowMismatch(showMismatch, true)
                onDismiss?.invoke()
            } else {
                // Reached only when the password is strong enough and the entries match. Both
                // values are passed unchanged, the new password first.
                onSubmit(passwordState.password, confirmPasswordState.password)
            }
        }
    )
}
