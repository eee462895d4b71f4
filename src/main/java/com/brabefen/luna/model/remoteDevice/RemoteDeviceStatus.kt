/*
 * Lists remote device states. Each constant maps to a lowercase JSON name, so "offline" decodes to
 * OFFLINE.
 */
package com.brabefen.luna.model.remoteDevice

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public enum class RemoteDeviceStatus {
    @SerialName("online")
    ONLINE,

    @SerialName("offline")
    OFFLINE,

    @SerialName("unknown")
    UNKNOWN
}
