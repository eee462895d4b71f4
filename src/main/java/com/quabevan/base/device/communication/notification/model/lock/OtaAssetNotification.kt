/*
 * Models an OTA asset reply read from JSON; every field is nullable, so absent keys leave null
 * rather than failing deserialization.
 */
package com.quabevan.base.device.communication.notification.model.lock

import com.quabevan.base.device.communication.notification.core.AbstractDeviceNotification
import com.google.gson.annotations.SerializedName

@Deprecated("Legacy Ota Response, shall never be used")
internal data class OtaAssetNotification(
    @SerializedName("header.command")
    val action: OtaAssetCommand?,
    @SerializedName("header.index")
    val index: Int?,
    val response: Int?,
    val numAssets: Int?,
    val totalSize: Int?
) : AbstractDeviceNotification() {
    /**
     * Gson maps a command string to a constant by its SerializedName value; a string that matches
     * neither constant leaves action null.
     */
    internal enum class OtaAssetCommand {
        @SerializedName("OTA_CreateAsset")
        CreateAsset,

        @SerializedName("OTA_Error")
        OtaError
    }
}
