/*
 * Implements Credential as an immutable value where only slot is required. Every other field
 * defaults to an empty string or null, the ALWAYS schedule, unverified true and hasRFID2FACode
 * false, so a credential can be built from a slot alone and filled in with copy.
 */
package com.quabevan.model.credentials

import com.quabevan.model.supporting.credentials.schedule.AccessSchedule
import org.joda.time.DateTime

data class DeviceAccessCredential(
    override val slot: Int,
    override val pin: String? = null,
    override val id: String = "",
    override val type: Credential.Type? = null,
    override val lockId: String = "",
    override val userId: String = "",
    override val firstName: String = "",
    override val lastName: String = "",
    override val state: Credential.State? = null,
    override val accessSchedule: AccessSchedule = AccessSchedule.ALWAYS,
    override val createdAt: DateTime? = null,
    override val updatedAt: DateTime? = null,
    override val loadedDate: DateTime? = null,
    override val unverified: Boolean = true,
    override val hasRFID2FACode: Boolean = false
) : Credential
