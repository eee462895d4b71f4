/*
 * Copies any Credential into a new MutableCredentialImpl field by field, so reassigning properties
 * on the result leaves the source unchanged.
 */
@file:JvmName("MutableCredentialImplKt")

package com.quabevan.model.credentials

fun Credential.mutate(): MutableCredential {
    val credential = this
    // Read-only values carry over as they are, so mutating a GeneratedCredential gives null
    // timestamps and unverified true.
    return MutableCredentialImpl(
            id = credential.id,
            lockId = credential.lockId,
            userId = credential.userId,
            pin = credential.pin,
            slot = credential.slot,
            type = credential.type,
            firstName = credential.firstName,
            lastName = credential.lastName,
            state = credential.state,
            accessSchedule = credential.accessSchedule,
            createdAt = credential.createdAt,
            updatedAt = credential.updatedAt,
            loadedDate = credential.loadedDate,
            unverified = credential.unverified,
            hasRFID2FACode = credential.hasRFID2FACode
    )
}
