package com.brabefen.luna.onboard.registration.vm

/** The name a new account is given after its number is verified, and the request that saves it. */
data class CompleteProfileUiState(
    val firstNameValue: String = "",
    val lastNameValue: String = "",
    val isProcessing: Boolean = false,
    val showCommonError: Boolean = false,
    val updateUserNameSuccess: Boolean = false,
) {
    fun canSubmit(): Boolean = firstNameValue.isNotBlank() && lastNameValue.isNotBlank()
}
