/*
 * A user's access to one doorbell, read from JSON by Gson.
 */
package com.quabevan.model.data.manageduser

import com.google.gson.annotations.SerializedName

/**
 * doorbellId maps the JSON key doorbellID.
 */
data class UserAccessibleDoorbellData (
    @SerializedName("doorbellID")
    val doorbellId: String,
    @SerializedName("doorbellName")
    val doorbellName: String,
    @SerializedName("accessLevel")
    val accessLevel:String
)
