/*
 * Builds one user's view of all device groups from raw managed-user data, wrapping every lock,
 * doorbell and WA system entry, plus the alarm, with the same user or invited-user id.
 */
package com.quabevan.model.manageduser

import com.quabevan.model.data.manageduser.ManagedUserData

data class ManagedUserDevices(
    val locks: List<UserAccessibleLock>,
    val doorbells: List<UserAccessibleDoorbell>,
    val waSystems: List<UserAccessibleWASystem>,
    val alarm: UserAccessibleAlarm
) {
    /**
     * Each list keeps its source order and size, with one wrapper per entry.
     */
    constructor(managedUserData: ManagedUserData, userIdOrInvitedUserId: String) : this(
        locks = managedUserData.locks.map { UserAccessibleLock(lockData = it, userIdOrInvitedUserId = userIdOrInvitedUserId) },
        doorbells = managedUserData.doorbells.map { UserAccessibleDoorbell(doorbellData = it, userIdOrInvitedUserId = userIdOrInvitedUserId) },
        waSystems = managedUserData.waSystems.map { UserAccessibleWASystem(waSystemData = it, userIdOrInvitedUserId = userIdOrInvitedUserId) },
        alarm = UserAccessibleAlarm(alarmData = managedUserData.alarm, userIdOrInvitedUserId = userIdOrInvitedUserId)
    )
}
