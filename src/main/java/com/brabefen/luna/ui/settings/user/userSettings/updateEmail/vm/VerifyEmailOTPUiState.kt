package com.brabefen.luna.ui.settings.user.userSettings.updateEmail.vm

/**
 * The email code screen: one entry per digit box ([otpElement]), the check or resend in flight, and
 * the dialogs it shows.
 */
data class VerifyEmailOTPUiState(
    val otpElement: List<String> = List(VerifyEmailViewModel.OTP_LENGTH) { "" },
    val isLoading: Boolean = false,
    val isResendOTPLoading: Boolean = false,
    val showKeyboard: Boolean = true,
    val OTPValid: Boolean = false,
    val showQuitDialog: Boolean = false,
    val showNoNetworkError: Boolean = false,
    val showResendMsgDialog: Boolean = false,
)
