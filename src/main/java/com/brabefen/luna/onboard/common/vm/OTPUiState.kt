package com.brabefen.luna.onboard.common.vm

/**
 * The code-verification screen: one entry per digit box ([stringList]), the request in flight
 * ([verifying] the code, [resending] it) and the alerts and one-time event it shows.
 */
data class OTPUiState(
    val stringList: List<String> = List(OnboardVerifyViewModel.CODE_LENGTH) { "" },
    /** Seconds left before the code may be sent again; 0 when it may. */
    val countTime: Int = 0,
    val verifying: Boolean = false,
    val resending: Boolean = false,
    val incorrectVerifyCode: Boolean = false,
    val isShowFrequentOperation: Boolean = false,
    val showCommonErrorAlert: Boolean = false,
    val isQuitDialogShown: Boolean = false,
    val oneTimeEvent: OnboardVerifyViewModel.OneTimeEvent? = null,
)
