package com.brabefen.luna.ui.settings.user.password.viewmodel

/** What the create-password screen shows: field errors, dialogs, the spinner and the submit button's state. */
data class UpdatePasswordUiState(
    val isEnableSubmitButton: Boolean = false,
    val isPasswordShowError: Boolean = false,
    val isConfirmPasswordShowError: Boolean = false,
    val isShowDescription: Boolean = true,
    val isShowCommonErrorAlert: Boolean = false,
    val isLoadingShow: Boolean = false,
    val isShowQuitDialog: Boolean = false,
)

/** One-shot events of the create-password screen. */
sealed class UpdatePasswordEvent {
    data object CreatePasswordSuccess : UpdatePasswordEvent()
    data object PasswordInvalid : UpdatePasswordEvent()
    data object PasswordDoNotMatch : UpdatePasswordEvent()
    data object FinishCreatePassword : UpdatePasswordEvent()
}
