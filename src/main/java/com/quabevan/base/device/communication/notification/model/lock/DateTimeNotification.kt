/*
 * Wraps a device timestamp given in whole epoch seconds, read by Gson from the JSON key value.
 */
package com.quabevan.base.device.communication.notification.model.lock

import com.quabevan.base.device.communication.notification.core.AbstractDeviceNotification
import com.google.gson.annotations.SerializedName
import java.time.Instant

data class DateTimeNotification(
    @SerializedName("value") val timestamp: Long,
) : AbstractDeviceNotification() {
    /**
     * Computed on each read, so timestamp 60 gives an Instant one minute after the epoch.
     */
    val dateTime: Instant
        get() = Instant.ofEpochSecond(timestamp)

    override fun toString(): String {
        return "DateTimeNotification(dateTime=$dateTime, timestamp=$timestamp)"
    }
}
