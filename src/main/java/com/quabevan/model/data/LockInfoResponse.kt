/*
 * Carries lock details parsed by Gson, mostly from capitalized JSON keys.
 */
package com.quabevan.model.data

import com.google.gson.annotations.SerializedName

import java.util.Date

/**
 * All fields are nullable; Updated and Created become Date values, so the format they accept
 * follows the Gson instance's date settings.
 */
data class LockInfoResponse(
    @SerializedName("LockID")
    val lockId: String?,
    @SerializedName("LockName")
    val lockName: String?,
    @SerializedName("Type")
    val type: String?,
    @SerializedName("Updated")
    val updated: Date?,
    @SerializedName("Created")
    val created: Date?,
    @SerializedName("houseId")
    val houseId: String?
)
