package com.brabefen.luna.dot.model

import com.google.gson.annotations.SerializedName

/** A Dot paired with a lock, as the cloud lists it: its id and the name it was given. */
data class DotData(
    @SerializedName("dotID") val dotId: String,
    @SerializedName("name") val dotName: String,
)
