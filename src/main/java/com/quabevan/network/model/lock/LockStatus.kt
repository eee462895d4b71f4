/*
 * Carries a lock status record that Gson fills by the annotated JSON keys; any missing key leaves
 * its nullable field null.
 */
package com.quabevan.network.model.lock

import com.google.gson.annotations.SerializedName

data class LockStatus(
    @SerializedName("status")
    val status: String?,
    @SerializedName("dateTime")
    val dateTime: String?,
    @SerializedName("isLockStatusChanged")
    val isLockStatusChanged: Boolean?,
    @SerializedName("valid")
    val valid: Boolean?,
    @SerializedName("doorState")
    val doorState: String?
)
