/*
 * Gson wrapper that reads the JSON array "groups" into groupList as group details.
 */
package com.brabefen.luna.ui.settings.dualLock.model

import com.google.gson.annotations.SerializedName

data class DualLockGroups(
    @SerializedName(value = "groups") val groupList: List<DualLockGroupDetail>
)
