/*
 * Defines the closed set of errors a firmware update can fail with, so callers can match every
 * case exhaustively in a when expression. Each case hands its message to Exception.
 */
package com.brabefen.ble2

/**
 * The constructor argument becomes Exception.message; data-class cases override message with the
 * same value, so a custom message passed to them is what callers read.
 */
sealed class FirmwareUpdateException(errorMessage: String) : Exception(errorMessage) {

    data class InvalidCommand(override val message: String = "Invalid command") :
        FirmwareUpdateException(message)

    data class InvalidResponse(override val message: String = "Invalid response") :
        FirmwareUpdateException(message)

    data class IoFailure(override val message: String = "Failed to handle file") :
        FirmwareUpdateException(message)

    data class InvalidOtaState(override val message: String = "Invalid OTA state") :
        FirmwareUpdateException(message)

    data class InsufficientBatteryLevel(override val message: String = "Insufficient battery level") :
        FirmwareUpdateException(message)

    data class NoBleConnection(override val message: String = "No BLE connection") :
        FirmwareUpdateException(message)

    data class AbortFailure(override val message: String = "Failed to abort firmware update") :
        FirmwareUpdateException(message)

    /**
     * Cases that carry no detail are singletons with a fixed message.
     */
    object CheckUpdateFailure : FirmwareUpdateException("Failed to check for firmware update")

    object VerifyFirmwareVersionFailure :
        FirmwareUpdateException("Failed to verify firmware version")

    object Unknown : FirmwareUpdateException("Unknown error. Failed to update firmware")
}
