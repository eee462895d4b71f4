/*
 * A user's access to one alarm, read by Gson: credential, schedule rules, access level, arm and
 * disarm areas.
 */
package com.quabevan.model.data.manageduser

import com.quabevan.model.data.RuleScheduleData
import com.google.gson.annotations.SerializedName

/**
 * areaDisarm, areaArm and credentials are nullable, so callers must handle absent values.
 */
data class UserAccessibleAlarmData (
    @SerializedName("alarmID")
    val alarmId: String,
    @SerializedName("credentialID")
    val credentialId: String,
    @SerializedName("rules")
    val rules: RuleScheduleData.AlarmSchedule,
    @SerializedName("accessLevel")
    val accessLevel:String,
    @SerializedName("areaDisarm")
    val areaDisarm:List<String>?,
    @SerializedName("areaArm")
    val areaArm:List<String>?,
    @SerializedName("credentials")
    val credentials:List<UserAccessibleAlarmCredentials>?
)
