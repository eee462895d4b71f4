/*
 * Holds a lock's host details. SerializedName maps JSON keys like "productID" onto camel-case
 * properties.
 */
package com.quabevan.network.model.lock

import com.google.gson.annotations.SerializedName

data class HostLockInfoData(
    @SerializedName("productID") val productId: Int,
    @SerializedName("productTypeID") val productTypeId: Int,
    @SerializedName("manufacturer") val manufacturer: String?,
    @SerializedName("serialNumber") val serialNumber: String?
)
