/*
 * Optional keypad firmware entry with just a version, both kept from code shrinking.
 */
package com.quabevan.ble.connection.synchronizers

import androidx.annotation.Keep

@Keep
data class KeypadFirmwareUpdateInfoResponse(val updateInfo: FirmwareUpdateInfo?) {

    @Keep
    data class FirmwareUpdateInfo(val version: String)
}
