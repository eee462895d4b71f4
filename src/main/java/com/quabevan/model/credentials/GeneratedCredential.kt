/*
 * Wraps a pin, slot, type, user and lock in a Credential. Every other property returns a fixed
 * default: an empty id and names, null timestamps and state, the ALWAYS schedule, no RFID 2FA
 * code, and unverified set to true.
 */
package com.quabevan.model.credentials

import com.quabevan.model.supporting.credentials.schedule.AccessSchedule
import org.joda.time.DateTime

data class GeneratedCredential(
        override val pin: String,
        override val slot: Int,
        override val type: Credential.Type?,
        override val userId: String,
        override val lockId: String
) : Credential {
    /**
     * Equality, hashCode and copy use only the five constructor values, because these defaults are
     * getters.
     */
    override val id: String get() = ""
    override val updatedAt: DateTime? get() = null
    override val unverified: Boolean get() = true
    override val loadedDate: DateTime? get() = null
    override val createdAt: DateTime? get() = null
    override val firstName: String get() = ""
    override val accessSchedule: AccessSchedule get() = AccessSchedule.ALWAYS
    override val lastName: String get() = ""
    override val state: Credential.State? get() = null
    override val hasRFID2FACode: Boolean get() = false
}
