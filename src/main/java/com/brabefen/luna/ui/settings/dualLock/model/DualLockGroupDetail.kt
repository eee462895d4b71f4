/*
 * Gson maps a group, renaming the JSON keys "groupId" and "type" to dualLockGroupId and
 * dualLockGroupType, alongside primaryDeviceId and the group's device records.
 */
package com.brabefen.luna.ui.settings.dualLock.model

import com.google.gson.annotations.SerializedName

data class DualLockGroupDetail(
    @SerializedName(value = "groupId") val dualLockGroupId: String,
    @SerializedName(value = "type") val dualLockGroupType: GroupType,
    @SerializedName(value = "primaryDeviceId") val primaryDeviceId: String,
    @SerializedName(value = "devices") val devices: List<DualLockDeviceDetail>
)
