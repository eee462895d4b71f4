/*
 * Wraps the current angle the device reports, read by Gson from the JSON key value.
 */
package com.quabevan.base.device.communication.notification.model.lock

import com.quabevan.base.device.communication.notification.core.AbstractDeviceNotification
import com.google.gson.annotations.SerializedName

internal data class CurrentAngleNotification(
    @SerializedName("value")
    val currentAngle: Int
) : AbstractDeviceNotification()
