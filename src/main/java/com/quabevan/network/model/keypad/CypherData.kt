/*
 * Holds a cypher value as low and high string parts, both nullable.
 */
package com.quabevan.network.model.keypad

import com.google.gson.annotations.SerializedName

data class CypherData(
    @SerializedName("low")
    val low: String?,

    @SerializedName("high")
    val high: String?
)
