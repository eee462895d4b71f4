package com.brabefen.luna.model.lock

import com.google.gson.annotations.SerializedName

/**
 * Registers a lock in a house: by its id under the house, or, with a serial number, in the house
 * named by [houseID] (the server then answers the lock's id).
 */
data class AddLockToHouseRequest(
    @SerializedName("LockID") val lockID: String? = null,
    @SerializedName("hostHardwareID") val hostHardwareID: String? = null,
    @SerializedName("LockName") val name: String? = null,
    @SerializedName("HouseID") val houseID: String? = null,
    @SerializedName("serialNumber") val lockSN: String? = null,
    @SerializedName("scannedSerialNumbers") val scannedLockSNs: List<String>? = null
)
