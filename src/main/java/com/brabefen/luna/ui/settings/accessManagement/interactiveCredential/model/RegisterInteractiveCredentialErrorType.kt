package com.brabefen.luna.ui.settings.accessManagement.interactiveCredential.model

/** Why a palm or face registration stopped: the lock's Bluetooth link, the cloud, or anything else. */
enum class RegisterInteractiveCredentialErrorType {
    BLE,
    NETWORK,
    GENERAL
}
