package com.quabevan.base.device.communication.connection.ble.firmwareUpdate

/**
 * Reasons a firmware update can fail.
 */
enum class ErrorStatus {
    /**
     * Unlike DataStatus, these entries carry no wire code to parse.
     */
    PROGRESS_TIMEOUT,
    UNEXPECTED_PROGRESS_STATE,
    CHECKSUM_MISMATCH,
    UNEXPECTED_DATA_STATUS,
    ABORTED,
    BATTERY_LOW,
}
