/*
 * Gson request body naming a new alarm security area under key name.
 */
package com.brabefen.luna.alarms.data.dto

import com.google.gson.annotations.SerializedName

data class AddAlarmSecurityAreaRequest(
    @SerializedName("name")
    val name: String
)
