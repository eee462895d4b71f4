package com.brabefen.luna.ui.settings.user.userSettings.updateEmail.vm

/**
 * The new-email screen: the account's current [email] (null or empty when it has none), the
 * [newEmail] typed, and the request in flight and its error alert.
 */
data class UpdateEmailUIState(
    val email: String? = null,
    val newEmail: String? = null,
    val isEnableSubmitButton: Boolean = false,
    val isLoadingShow: Boolean = false,
    val isShowCommonError: Boolean = false,
)
