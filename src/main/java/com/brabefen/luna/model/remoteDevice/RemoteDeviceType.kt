/*
 * Lists remote device kinds; each value string matches its serialized name.
 */
package com.brabefen.luna.model.remoteDevice

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class RemoteDeviceType(val value: String) {
    @SerialName("bridge")
    BRIDGE("bridge"),
    @SerialName("omniHub")
    OMNI_HUB("omniHub"),
    @SerialName("azureDragonModule")
    AZURE_DRAGON_MODULE("azureDragonModule"),
    /**
     * Serializes as UNKNOWN, not its value string.
     */
    UNKNOWN("unknown")
}
