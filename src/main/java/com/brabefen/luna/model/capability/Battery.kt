package com.brabefen.luna.model.capability

import com.google.gson.annotations.SerializedName

/** The kind of battery a lock takes, as its capabilities name it. */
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
