/*
 * Pairs a serial number with lock IDs for Gson, which writes lockIds under the key "LockIDs".
 */
package com.quabevan.network.model.provisoning

import com.google.gson.annotations.SerializedName

data class AdvertisingLockIdsMatchParams(
    @SerializedName("serialNumber")
    val serialNumber: String,
    @SerializedName("LockIDs")
    val lockIds: List<String>
)
