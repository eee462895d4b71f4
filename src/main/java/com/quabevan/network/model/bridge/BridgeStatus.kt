/*
 * Gson model of a bridge's connection status; the state and all three timestamps stay raw,
 * unparsed strings.
 */
package com.quabevan.network.model.bridge

import com.google.gson.annotations.SerializedName

data class BridgeStatus(
    @SerializedName("current") val currentState: String?,
    @SerializedName("updated") val updatedAt: String?,
    @SerializedName("lastOnline") val lastOnlineAt: String?,
    @SerializedName("lastOffline") val lastOfflineAt: String?,
)
