package com.brabefen.luna.ui.settings.matter.model

import com.google.gson.annotations.SerializedName

/** One Matter network (fabric) the lock has joined, named by the vendor of its controller when known. */
data class MatterFabricInfo(
    @SerializedName("vendorName") val vendorName: String? = null,
)
