/*
 * Holds a reported battery level, which Gson fills from the JSON field value, leaving it null when
 * that field is missing.
 */
package com.quabevan.base.device.communication.notification.model.lock

import com.quabevan.base.device.communication.notification.core.AbstractDeviceNotification
import com.quabevan.base.device.model.BatteryLevel
import com.google.gson.annotations.SerializedName

data class BatteryLevelNotification(
    /** The current state of the battery charge. */
    @SerializedName("value") val batteryLevel: BatteryLevel?
) : AbstractDeviceNotification()
