package com.brabefen.luna.model.credential

import com.brabefen.luna.model.entrycode.EntryCodeState
import com.brabefen.luna.model.entrycode.EntryCodeUser
import com.brabefen.luna.model.schedule.EntryCodeSchedule

/**
 * A credential of one user on one lock: its slot, kind, state, PIN (for code credentials) and
 * schedule. Two credentials are equal when all their values are.
 */
data class Credential @JvmOverloads constructor(
    var lockID: String,
    var slot: Int,
    var type: CredentialType,
    var state: EntryCodeState?,
    var pin: String?,
    var schedule: EntryCodeSchedule?,
    var user: EntryCodeUser,
    var id: String? = null,
    var hasRFID2FACode: Boolean? = null,
    /** Whether the credential belongs to a user without an account, made for it on the server. */
    var unverified: Boolean? = null
) {
    /** A credential whose id is its slot, and whose state and code are given as status and code. */
    constructor(
        id: Int,
        type: CredentialType,
        status: EntryCodeState?,
        code: String?,
        schedule: EntryCodeSchedule?,
        user: EntryCodeUser,
        lockId: String
    ) : this(lockId, id, type, status, code, schedule, user)

    /** Moves this credential to [state]. */
    fun updateState(state: EntryCodeState?) {
        this.state = state
    }

    companion object {
        /** A separate copy of [credential], so that changing the copy leaves the original as it is. */
        @JvmStatic
        fun copyCredential(credential: Credential): Credential = credential.copy()

        /** A copy of [credential] in [state]. */
        @JvmStatic
        fun copyCredential(credential: Credential, state: EntryCodeState?): Credential = credential.copy(state = state)
    }
}
