package com.brabefen.luna.ui.settings.user.password.viewmodel

/** What the verify-password screen shows besides its field: the spinner and the generic error alert. */
data class VerifyPasswordUiState(
    val isLoadingShow: Boolean = false,
    val isShowCommonErrorDialog: Boolean = false,
)

/** One-shot events of the verify-password screen. */
sealed class VerifyPasswordEvent {
    /** The current password was right; [stepToken] lets the next step set a new one. */
    data class VerifyVerifyPasswordSuccess(val stepToken: String) : VerifyPasswordEvent()

    /** The wrong-password banner is to be shown ([isBannerShown] true) or is gone. */
    data class UpdateBannerStatus(val isBannerShown: Boolean) : VerifyPasswordEvent()
}
