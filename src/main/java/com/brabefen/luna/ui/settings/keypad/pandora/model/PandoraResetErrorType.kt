package com.brabefen.luna.ui.settings.keypad.pandora.model

/** Why resetting the keypad failed. */
enum class PandoraResetErrorType {
    NO_NETWORK_CONNECTION,
    NO_LOCK_CONNECTION,
    NO_KEYPAD_CONNECTION,
    ERROR_GENERIC_CONNECTION
}
