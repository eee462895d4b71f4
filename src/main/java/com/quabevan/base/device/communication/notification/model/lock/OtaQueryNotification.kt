/*
 * Models an OTA status query reply: a bitmap as a list of Long words, a CRC32 value, and a
 * nullable header command and index.
 */
package com.quabevan.base.device.communication.notification.model.lock

import com.quabevan.base.device.communication.notification.core.AbstractDeviceNotification
import com.google.gson.annotations.SerializedName

@Deprecated("Legacy Ota Response, shall never be used")
internal data class OtaQueryNotification(
    @SerializedName("bitmap")
    val bitmap: List<Long>,
    @SerializedName("crc32")
    val crc32: Long,
    @SerializedName("header.command")
    val action: QueryAction?,
    @SerializedName("header.index")
    val index: Int?
) : AbstractDeviceNotification() {
    /**
     * Only OTA_QueryStatus maps to a constant, so any other command string leaves action null.
     */
    internal enum class QueryAction {
        @SerializedName("OTA_QueryStatus")
        QueryStatus
    }
}
