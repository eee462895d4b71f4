package com.brabefen.luna.model

import com.google.gson.annotations.SerializedName

/** A new named location (room, entrance) in a house, for its devices. */
data class AddHouseLocationRequest(
    @SerializedName("locationName") val locationName: String
)
