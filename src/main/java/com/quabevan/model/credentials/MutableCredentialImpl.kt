package com.quabevan.model.credentials

import com.quabevan.model.supporting.credentials.schedule.AccessSchedule
import org.joda.time.DateTime

/**
 * A concrete impl for the MutableCredential model
 */
data class MutableCredentialImpl(
        override var id: String,
        override var lockId: String,
        override var userId: String,
        override var pin: String?,
        override var slot: Int,
        override var type: Credential.Type?,
        override var firstName: String,
        override var lastName: String,
        override var state: Credential.State?,
        override var accessSchedule: AccessSchedule,
        override val createdAt: DateTime?,
        override val updatedAt: DateTime?,
        override val loadedDate: DateTime?,
        override val unverified: Boolean,
        override var hasRFID2FACode: Boolean
) : MutableCredential
