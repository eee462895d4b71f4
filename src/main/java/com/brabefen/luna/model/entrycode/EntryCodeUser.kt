package com.brabefen.luna.model.entrycode

import com.brabefen.luna.model.User

/**
 * The person an entry code belongs to: an app user, a person known only by name and phone (an
 * unverified user the cloud has just made), or the lock's master PIN.
 */
data class EntryCodeUser(
    val firstName: String?,
    val lastName: String?,
    val userId: String?,
    val phone: String?
) {
    constructor(user: User) : this(user.firstName, user.lastName, user.userID, user.phoneNumber)

    constructor(user: UnverifiedEntryCodeUser) : this(user.firstName, user.lastName, null, user.phone)

    val userID: String?
        get() = userId

    companion object {
        /** The id the master PIN's holder goes by: it is no account. */
        const val MASTER_PIN_USER_ID = "masterPin"

        @JvmStatic
        fun createMasterPinUser(): EntryCodeUser = EntryCodeUser(null, null, MASTER_PIN_USER_ID, null)
    }
}
