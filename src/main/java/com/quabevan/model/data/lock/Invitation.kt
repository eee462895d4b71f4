/*
 * Immutable record of one invitation tied to a device; every field is nullable, so readers must
 * handle missing values.
 */
package com.quabevan.model.data.lock

import org.joda.time.DateTime

data class Invitation(
    val invitationId: String?,
    val identifier: String?,
    val deviceId: String?,
    val deviceType: String?,
    val rule: String?,
    val type: String?,
    val dateCreated: Long?,
    val callingUserId: String?,
    val name: String?,
    val createdAt: DateTime?,
    val updatedAt: DateTime?
)
