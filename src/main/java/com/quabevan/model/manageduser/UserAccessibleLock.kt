/*
 * Describes one lock that a user or invited user can reach, pairing raw lock data with that
 * person's ID. The secondary constructor wraps the rules in HouseUserRules and passes each
 * credential field through ConfiguredValue.translate.
 */
package com.quabevan.model.manageduser

import com.quabevan.model.data.manageduser.UserAccessibleLockData
import com.quabevan.network.model.HouseUserRules

data class UserAccessibleLock(
    val lockId: String,
    val lockName: String,
    val rules: HouseUserRules,
    val accessLevel: AccessLevel,
    val entryCode: ConfiguredValue,
    val rfidAccess: ConfiguredValue,
    val fingerprintAccess: ConfiguredValue,
    val face: ConfiguredValue,
    val associatedPinToFinger: ConfiguredValue,
    val uiWarning: String?,
    val userIdOrInvitedUserId: String,
    val insideDoorPin: ConfiguredValue,
    val palm: ConfiguredValue,
    ) {
    /**
     * Arguments are positional and must keep the primary constructor's order. The named rules
     * argument sits in its own slot, which is what lets positional arguments follow it. uiWarning
     * passes through unchanged and may be null.
     */
    constructor(
        lockData: UserAccessibleLockData,
        userIdOrInvitedUserId: String,
    ): this(
        lockData.lockId,
        lockData.lockName,
        rules = HouseUserRules(rules = lockData.rules),
        AccessLevel.translate(lockData.accessLevel),
        ConfiguredValue.translate(lockData.entryCode),
        ConfiguredValue.translate(lockData.rfidAccess),
        ConfiguredValue.translate(lockData.fingerprintAccess),
        ConfiguredValue.translate(lockData.face),
        ConfiguredValue.translate(lockData.associatedPinToFinger),
        lockData.uiWarning,
        userIdOrInvitedUserId,
        ConfiguredValue.translate(lockData.insideDoorPin),
        ConfiguredValue.translate(lockData.palm)
    )
}
