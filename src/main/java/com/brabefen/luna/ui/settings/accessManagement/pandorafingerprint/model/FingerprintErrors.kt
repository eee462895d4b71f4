package com.brabefen.luna.ui.settings.accessManagement.pandorafingerprint.model

/** Why a keypad fingerprint step failed; the screens pick their error page from it. */
sealed class FingerprintErrors(message: String) : Exception(message) {
    /** The cloud did not answer or refused. */
    object NetworkFailure : FingerprintErrors("network failure")

    /** The keypad could not be reached over Bluetooth, or dropped the link. */
    object PandoraConnectionError : FingerprintErrors("keypad connection error")

    sealed class FingerprintRegistrationErrors(message: String) : FingerprintErrors(message) {
        object ResourceNetworkFailure : FingerprintRegistrationErrors("device resource network failure")
        object MaximumFingerprintsReachedError : FingerprintRegistrationErrors("maximum fingerprints reached")
        object FingerprintStateError : FingerprintRegistrationErrors("fingerprint state error")
        object ScanningFingerprintError : FingerprintRegistrationErrors("scanning fingerprint error")
        object LockConnectionBluetoothError : FingerprintRegistrationErrors("lock connection bluetooth error")
        object LockConnectionOtherError : FingerprintRegistrationErrors("lock connection error")
    }
}
