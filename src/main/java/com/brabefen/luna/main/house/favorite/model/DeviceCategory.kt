package com.brabefen.luna.main.house.favorite.model

import com.google.gson.annotations.SerializedName
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * kotlinx serialization and Gson read and write each constant as its lowercase name.
 */
@Serializable
enum class DeviceCategory {
    @SerialName("lock")
    @SerializedName("lock")
    LOCK,

    @SerialName("windows")
    @SerializedName("windows")
    WINDOWS,

    @SerialName("alarms")
    @SerializedName("alarms")
    ALARMS,

    @SerialName("accessories")
    @SerializedName("accessories")
    ACCESSORIES
}
