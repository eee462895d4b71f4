/*
 * Gson maps the reply's HouseName, HouseID and users keys onto these mutable properties.
 */
package com.quabevan.model

import com.google.gson.annotations.SerializedName

data class CreateHouseResponse(
    @SerializedName("HouseName") var houseName: String,
    @SerializedName("HouseID") var houseId: String,
    @SerializedName("users") var users: Map<String, String>
)
