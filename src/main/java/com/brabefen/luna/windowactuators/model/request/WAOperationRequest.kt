package com.brabefen.luna.windowactuators.model.request

import com.google.gson.annotations.SerializedName

/** An operation for the hub to carry out on devices of one type. */
data class WAOperationRequest(
    @SerializedName("deviceType") val deviceType: String,
    @SerializedName("deviceIDs") val deviceIds: List<String>,
    @SerializedName("actionType") val actionType: String,
    @SerializedName("data") val data: Any?,
)
