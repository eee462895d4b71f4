/*
 * Failure reasons that the provisioning scanner reports through ProvisioningScannerResult.Failure.
 */
package com.quabevan.provisioning

@Deprecated("Use Ble-3")
enum class ProvisionScannerErrorCode {
    NO_DEVICES_FOUND,
    DEVICE_ALREADY_PROVISIONED,
    DEVICE_PROVISIONED_TO_USER,
    SERVER_ERROR,
    ILLEGAL_PARAMETERS
}
