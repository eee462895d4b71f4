/*
 * Parcelable model for hub provisioning data read by Gson; the JSON key pubsubChannel maps to the
 * pubSubChannel property.
 */
package com.brabefen.luna.windowactuators.model

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

@Parcelize
data class WAHubProvisionData(
    @SerializedName("pubsubChannel") val pubSubChannel: String,
    @SerializedName("ratchet") val ratchet: String,
    @SerializedName("provisionKey") val provisionKey: String
): Parcelable {

}
