/*
 * Describes one doorbell that a user or invited user can reach, built from raw doorbell data plus
 * that person's ID.
 */
package com.quabevan.model.manageduser

import com.quabevan.model.data.manageduser.UserAccessibleDoorbellData

data class UserAccessibleDoorbell(
    val doorbellId: String,
    val doorbellName: String,
    val accessLevel: AccessLevel,
    val userIdOrInvitedUserId: String,
){
    /**
     * The access level goes through AccessLevel.translate, and the other fields are copied
     * straight across.
     */
    constructor(doorbellData: UserAccessibleDoorbellData,
    userIdOrInvitedUserId: String): this(
        doorbellData.doorbellId,
        doorbellData.doorbellName,
        AccessLevel.translate(doorbellData.accessLevel),
        userIdOrInvitedUserId
    )
}
