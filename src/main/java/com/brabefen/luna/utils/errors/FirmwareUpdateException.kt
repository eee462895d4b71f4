package com.brabefen.luna.utils.errors

/**
 * A keypad firmware update that could not go on, with a code telling why: [EMPTY_FIRMWARE] when the
 * cloud had no firmware data to send.
 */
class FirmwareUpdateException(val errorCode: Int, message: String) : Exception(message) {

    companion object {
        const val EMPTY_FIRMWARE = 1001
    }
}
