/*
 * Input carrying a primary device id, its type and a group type, each mapped by Gson to a JSON key
 * of the same name.
 */
package com.brabefen.luna.ui.settings.dualLock.model

import com.google.gson.annotations.SerializedName

data class GroupSetInput(
    @SerializedName("primaryDeviceId")
    val primaryDeviceId: String,
    @SerializedName("primaryDeviceType")
    val primaryDeviceType: String,
    @SerializedName("type")
    val type: String
)
