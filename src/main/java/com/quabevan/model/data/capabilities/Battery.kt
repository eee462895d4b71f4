/*
 * Lists battery types as read by Gson. Each string matches its constant's name except "None",
 * which maps to NONE.
 */
package com.quabevan.model.data.capabilities

import com.google.gson.annotations.SerializedName

enum class Battery {
    @SerializedName("AA")
    AA,

    @SerializedName("CR123")
    CR123,

    @SerializedName("YBPR1")
    YBPR1,

    @SerializedName("AAAx2")
    AAAx2,

    @SerializedName("None")
    NONE,

    @SerializedName("UNKNOWN")
    UNKNOWN
}
