/*
 * Maps numeric progress codes to named states; byCode looks an entry up by its code and returns
 * null for unlisted codes such as 9.
 */
package com.quabevan.base.device.communication.connection.ble.firmwareUpdate

internal enum class ProgressState(val code: Int) {
    IDLE(0),
    READY_FOR_DOWNLOAD(1),
    DATA_TRANSFER(2),
    VERIFIED(3),
    ABORTED(4),
    PAUSED(5),
    PAUSED_VERIFIED(6),
    SIGNATURE_TRANSFER(7),
    TRANSFER_COMPLETE(8),
    INVALID_COMMAND(11),
    BATTERY_LOW(22)
    ;

    companion object {
        val byCode: Map<Int, ProgressState> = entries.associateBy { it.code }
    }
}
