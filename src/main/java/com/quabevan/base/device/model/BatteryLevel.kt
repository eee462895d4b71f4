/*
 * Battery levels, each read and written by Gson under an upper-case name, such as HIGH for High.
 */
package com.quabevan.base.device.model

import com.google.gson.annotations.SerializedName

enum class BatteryLevel {
    @SerializedName("HIGH") High,
    @SerializedName("MEDIUM") Medium,
    @SerializedName("LOW") Low,
    @SerializedName("CRITICAL") Critical
}
