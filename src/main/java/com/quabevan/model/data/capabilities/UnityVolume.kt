/*
 * Volume levels that Gson reads and writes as lowercase strings such as "silent".
 */
package com.quabevan.model.data.capabilities

import com.google.gson.annotations.SerializedName

enum class UnityVolume {
    @SerializedName("high")
    HIGH,
    @SerializedName("low")
    LOW,
    @SerializedName("silent")
    SILENT
}
