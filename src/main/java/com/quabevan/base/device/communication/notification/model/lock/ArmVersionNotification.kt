/*
 * Holds the Arm firmware version a lock reports, which Gson reads from the JSON field named value
 * into firmwareVersion.
 */
package com.quabevan.base.device.communication.notification.model.lock

import com.quabevan.base.device.communication.notification.core.AbstractDeviceNotification
import com.google.gson.annotations.SerializedName

data class ArmVersionNotification(
    /**
     * Currently Installed Arm Firmware Version on Lock
     */
    @SerializedName("value") val firmwareVersion: String
) : AbstractDeviceNotification()
