/*
 * Gson wrapper that holds one group detail read from the JSON key "group".
 */
package com.brabefen.luna.ui.settings.dualLock.model

import com.google.gson.annotations.SerializedName

data class DualLockGroup(
    @SerializedName(value = "group") val group: DualLockGroupDetail
)
