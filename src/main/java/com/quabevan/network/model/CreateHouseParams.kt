/*
 * Holds a house name, which Gson writes and reads under the JSON key HouseName.
 */
package com.quabevan.network.model

import com.google.gson.annotations.SerializedName

data class CreateHouseParams(@SerializedName("HouseName") val houseName: String)
