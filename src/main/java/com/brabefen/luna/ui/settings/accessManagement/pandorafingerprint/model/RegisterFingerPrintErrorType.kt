package com.brabefen.luna.ui.settings.accessManagement.pandorafingerprint.model

/** Why keypad fingerprint registration stopped; the error screen picks its text from it. */
enum class RegisterFingerPrintErrorType {
    EntryResourceNetworkFailure,
    EntryPinsNetworkFailure,
    EntryPandoraConnectionError,
    FingerprintStateError,
    LockConnectionBluetoothError,
    LockConnectionOtherError,
    ScanningFingerprintError
}
