package com.brabefen.luna.model.credential

import com.brabefen.luna.model.schedule.EntryCodeSchedule

/**
 * What is sent to put a credential command for a user on a lock: the credential (lock, user,
 * type, slot), the step (intention) and command, and, for code credentials, the PIN and schedule.
 */
data class CredentialInput @JvmOverloads constructor(
    val lockId: String,
    val userId: String?,
    val credentialType: CredentialType,
    val credentialSlot: Int,
    val intention: String,
    val command: String,
    val pin: String? = null,
    val schedule: EntryCodeSchedule? = null,
    val shouldUpdateVerificationState: Boolean? = false,
    val hideFromLockActivityLog: Boolean = false
)
