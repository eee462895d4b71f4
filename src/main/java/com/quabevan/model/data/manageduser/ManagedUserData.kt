/*
 * Groups the devices one managed user can reach, as Gson reads them from JSON.
 */
package com.quabevan.model.data.manageduser

import com.google.gson.annotations.SerializedName

/**
 * alarm is nullable, unlike the three lists, so a user may have no alarm entry.
 */
data class ManagedUserData(
    @SerializedName("locks")
    val locks: List<UserAccessibleLockData>,
    @SerializedName("doorbells")
    val doorbells: List<UserAccessibleDoorbellData>,
    @SerializedName("waSystems")
    val waSystems: List<UserAccessibleWASystemData>,
    @SerializedName("alarm")
    val alarm: UserAccessibleAlarmData?
)
