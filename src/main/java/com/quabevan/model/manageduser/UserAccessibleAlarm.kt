/*
 * Holds one user's alarm access, built from optional raw alarm data and falling back to blank
 * defaults when that data is missing.
 */
package com.quabevan.model.manageduser

import com.quabevan.model.data.manageduser.UserAccessibleAlarmCredentials
import com.quabevan.model.data.manageduser.UserAccessibleAlarmData
import com.quabevan.network.model.HouseUserRules

data class UserAccessibleAlarm(
        val alarmId: String,
        val credentialId: String,
        val rules: HouseUserRules?,
        val accessLevel: AccessLevel,
        val userIdOrInvitedUserId: String,
        val areaDisarm: List<String>,
        val areaArm: List<String>,
        val credentials: List<UserAccessibleAlarmCredentials>
) {
    /**
     * Null data gives empty ids, null rules and NONE access, since "none" is passed to translate.
     * Rules are wrapped in HouseUserRules only when data exists. Arm and disarm areas prefer the
     * top-level list, then the one inside rules, then an empty list.
     */
    constructor(alarmData: UserAccessibleAlarmData?, userIdOrInvitedUserId: String): this(
            alarmId = alarmData?.alarmId ?: "",
            credentialId = alarmData?.credentialId ?: "",
            rules = alarmData?.let { HouseUserRules(it.rules) },
            accessLevel = AccessLevel.translate(alarmData?.accessLevel ?: "none"),
            userIdOrInvitedUserId = userIdOrInvitedUserId,
            areaDisarm = alarmData?.areaDisarm ?: alarmData?.rules?.areaDisarm ?: listOf(),
            areaArm = alarmData?.areaArm ?: alarmData?.rules?.areaArm ?: listOf(),
            credentials = alarmData?.credentials ?: listOf()
    )
}
