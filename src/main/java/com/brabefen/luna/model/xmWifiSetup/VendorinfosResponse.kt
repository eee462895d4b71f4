package com.brabefen.luna.model.xmWifiSetup

import com.google.gson.annotations.SerializedName

/** One vendor SDK's cloud configuration (e.g. type "sdk", vendor "xunmei") as the server lists it. */
data class VendorinfosResponse(
    @SerializedName("type")
    val type: String,
    @SerializedName("vendor")
    val vendor: String,
    @SerializedName("data")
    val data: ConfigResponse
)
