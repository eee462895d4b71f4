/*
 * Lists battery level display modes, read by Gson from capitalized JSON strings such as
 * "Percentage".
 */
package com.quabevan.model.data.capabilities

import com.google.gson.annotations.SerializedName

enum class BatteryLevelVisualization {
    @SerializedName("None")
    NONE,

    @SerializedName("State")
    STATE,

    @SerializedName("Percentage")
    PERCENTAGE
}
