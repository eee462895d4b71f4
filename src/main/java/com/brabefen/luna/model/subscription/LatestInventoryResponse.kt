/*
 * Serializable inventory status record, where Gson reads each field by its annotated key.
 */
package com.brabefen.luna.model.subscription

import com.google.gson.annotations.SerializedName
import kotlinx.serialization.Serializable

@Serializable
class LatestInventoryResponse(
    @SerializedName("inventoryCode")
    val inventoryCode: String,
    @SerializedName("status")
    val status: String,
    @SerializedName("tradeNo")
    val tradeNo: String?
)
