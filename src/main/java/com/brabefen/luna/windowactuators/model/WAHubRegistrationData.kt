/*
 * Parcelable Gson model for hub registration: system and hub IDs plus the same channel, ratchet
 * and provision key fields as WAHubProvisionData, with JSON keys cased differently from property
 * names.
 */
package com.brabefen.luna.windowactuators.model

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

@Parcelize
data class WAHubRegistrationData(
    @SerializedName("systemID") val systemId: String,
    @SerializedName("hubID") val hubId: String,
    @SerializedName("pubsubChannel") val pubSubChannel: String,
    @SerializedName("ratchet") val ratchet: String,
    @SerializedName("provisionKey") val provisionKey: String
): Parcelable {

}
