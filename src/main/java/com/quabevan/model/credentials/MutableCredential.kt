/*
 * Redeclares the editable Credential properties as var so they can be reassigned after creation,
 * while createdAt, updatedAt, loadedDate and unverified stay read-only.
 */
package com.quabevan.model.credentials

import com.quabevan.model.supporting.credentials.schedule.AccessSchedule

/**
 * A mutable credential.
 */
interface MutableCredential: Credential {
    override var id: String
    override var lockId: String
    override var userId: String
    override var pin: String?
    override var slot: Int
    override var type: Credential.Type?
    override var firstName: String
    override var lastName: String
    override var state: Credential.State?
    override var accessSchedule: AccessSchedule
    override var hasRFID2FACode: Boolean
}
