/*
 * Carries one invitation, which the lock deserializer reads from the "invitations" array.
 * SerializedName ties each property to its mixed-case JSON key. Note that "DateCreated" is read as
 * a Long, while "createdAt" and "updatedAt" stay Strings.
 */
package com.quabevan.network.model.lock

import com.google.gson.annotations.SerializedName

data class InvitationData(
    @SerializedName("invitationID") val invitationId: String?,
    @SerializedName("identifier") val identifier: String?,
    @SerializedName("deviceID") val deviceId: String?,
    @SerializedName("deviceType") val deviceType: String?,
    @SerializedName("rule") val rule: String?,
    @SerializedName("Type") val type: String?,
    @SerializedName("DateCreated") val dateCreated: Long?,
    @SerializedName("callingUserID") val callingUserId: String?,
    @SerializedName("Name") val name: String?,
    @SerializedName("createdAt") val createdAt: String?,
    @SerializedName("updatedAt") val updatedAt: String?
)
