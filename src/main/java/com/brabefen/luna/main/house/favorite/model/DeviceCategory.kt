package com.brabefen.luna.main.house.favorite.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * kotlinx serialization reads and writes each constant as its lowercase name.
 */
@Serializable
enum class DeviceCategory {
    @SerialName("lock")
    LOCK,

    @SerialName("windows")
    WINDOWS,

    @SerialName("alarms")
    ALARMS,

    @SerialName("accessories")
    ACCESSORIES
}
