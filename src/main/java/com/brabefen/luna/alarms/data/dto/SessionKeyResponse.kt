/*
 * Reads the lowercase JSON key sessionkey into the camel-case sessionKey property.
 */
package com.brabefen.luna.alarms.data.dto

import com.google.gson.annotations.SerializedName

data class SessionKeyResponse(@SerializedName("sessionkey") val sessionKey: String)
