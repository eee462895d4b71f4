/*
 * Gson model of one lock listed on a bridge; fields stay null when the JSON omits them.
 */
package com.quabevan.network.model.bridge

import com.google.gson.annotations.SerializedName

data class BasicLockConnectionInformation(
    @SerializedName("_id") val id: String?,
    @SerializedName("LockID") val lockId: String?,
    @SerializedName("macAddress") val lockMacAddress: String?,
)
