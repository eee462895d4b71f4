/*
 * Holds a house's rule schedules, mapped from JSON keys by Gson.
 */
package com.quabevan.model.data

import com.google.gson.annotations.SerializedName

/**
 * Each group is null when its key is absent; waSystemSchedules and otherSchedules share an element
 * type, and alarmSchedule is a single object, not a list.
 */
data class HouseUserRulesData(
    @SerializedName("lockPinCredentialSchedules")
    val lockPinCredentialsSchedule: List<RuleScheduleData.LockPinCredentialSchedules>?,
    @SerializedName("waSystemSchedules")
    val waSystemSchedules: List<RuleScheduleData.OtherSchedules>?,
    @SerializedName("alarmSchedule")
    val alarmSchedules: RuleScheduleData.AlarmSchedule?,
    @SerializedName("otherSchedules")
    val otherSchedules: List<RuleScheduleData.OtherSchedules>?
)
