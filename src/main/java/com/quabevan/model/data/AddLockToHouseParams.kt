/*
 * Holds Gson-mapped parameters for adding a lock to a house; lockIds serializes as LockIDs and may
 * be null.
 */
package com.quabevan.model.data

import com.google.gson.annotations.SerializedName

internal data class AddLockToHouseParams(

    @SerializedName("houseID")
    val houseId: String,

    @SerializedName("serialNumber")
    val serialNumber: String,

    @SerializedName("LockIDs")
    val lockIds: List<String>?,

    @SerializedName("LockName")
    val lockName: String
)
