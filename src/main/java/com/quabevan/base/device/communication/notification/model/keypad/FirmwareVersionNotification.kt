/*
 * Keypad notification carrying the firmware and bootloader versions, which SerializedName maps
 * from snake_case JSON keys. As a data class, it bases equality only on command and the two
 * versions, not on the inherited source or timestamp.
 */
package com.quabevan.base.device.communication.notification.model.keypad

import com.quabevan.base.device.communication.notification.core.AbstractDeviceNotification
import com.quabevan.util.toDataString
import com.google.gson.annotations.SerializedName

data class FirmwareVersionNotification(
    val command: Int,
    @SerializedName("firmware_version") val firmwareVersion: String,
    @SerializedName("bootloader_version") val bootloaderVersion: String,
) : AbstractDeviceNotification() {
    /**
     * Both versions are passed through toDataString, and command is left out.
     */
    override fun toString(): String {
        return "FirmwareVersionNotification(fwVer=${firmwareVersion.toDataString()}, bootLoader=${bootloaderVersion.toDataString()})"
    }
}
