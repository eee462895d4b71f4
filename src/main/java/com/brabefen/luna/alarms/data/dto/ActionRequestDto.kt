/*
 * Gson request body carrying a single action string under key action.
 */
package com.brabefen.luna.alarms.data.dto

import com.google.gson.annotations.SerializedName

data class ActionRequestDto(
    @SerializedName("action")
    val action: String
)
