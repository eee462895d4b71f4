package com.brabefen.luna.ui.settings.user.userSettings.updateEmail.vm

/** One-time events of the new-email screen. */
sealed class UpdateEmailEventFlow {
    data object HideKeyboard : UpdateEmailEventFlow()

    /** A code was sent to [emailValidated]; it is checked under [stepToken] on the next screen. */
    data class EmailValidateSuccess(
        val stepToken: String,
        val emailValidated: String,
        val useRecaptcha: Boolean,
    ) : UpdateEmailEventFlow()

    data object OnEmailInvalid : UpdateEmailEventFlow()

    /** The server refused to send more codes for now. */
    data object OnReachMaxAttempt : UpdateEmailEventFlow()
}
