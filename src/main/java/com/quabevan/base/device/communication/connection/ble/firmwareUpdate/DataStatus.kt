package com.quabevan.base.device.communication.connection.ble.firmwareUpdate

/**
 * Status codes of an OTA data transfer.
 */
enum class DataStatus(val code: Int) {
    OK(0x00),
    ILLEGAL_STATE(0x03),
    INVALID_IMAGE(0x05),
    MORE_DATA(0x07),
    TOO_MUCH_DATA(0x0D),
    UNKNOWN(-1);

    companion object {
        /**
         * Maps raw codes to entries; unmapped codes give null, not UNKNOWN.
         */
        val byCode = entries.associateBy { it.code }
    }
}
