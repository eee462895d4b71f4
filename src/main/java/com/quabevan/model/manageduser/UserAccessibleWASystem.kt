/*
 * Describes one hub-based system that a user or invited user can reach, built from raw system data
 * plus that person's ID.
 */
package com.quabevan.model.manageduser

import com.quabevan.model.data.manageduser.UserAccessibleWASystemData
import com.quabevan.network.model.HouseUserRules

data class UserAccessibleWASystem(
    val systemID: String,
    val hubName: String,
    val rules: HouseUserRules,
    val accessLevel: AccessLevel,
    val userIdOrInvitedUserId: String,
){
    /**
     * systemId from the data fills the differently cased systemID field, and the rules are wrapped
     * in HouseUserRules.
     */
    constructor(waSystemData : UserAccessibleWASystemData,
       userIdOrInvitedUserId: String
            ): this(
        waSystemData.systemId,
        waSystemData.hubName,
        HouseUserRules(rules = waSystemData.rules),
        AccessLevel.translate(waSystemData.accessLevel),
        userIdOrInvitedUserId
    )
}
