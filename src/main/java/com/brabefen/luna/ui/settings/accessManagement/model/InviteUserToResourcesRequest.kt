package com.brabefen.luna.ui.settings.accessManagement.model

import androidx.annotation.Nullable
import com.google.gson.annotations.SerializedName

/**
 * Gson request body that invites a user to one resource. userId is sent under the key
 * "identifier". How null fields appear in the JSON depends on how Gson is configured.
 */
class InviteUserToResourcesRequest(
    @SerializedName("identifier")
    val userId: String,
    @SerializedName("name")
    val name: String,
    @SerializedName("resourceID")
    val resourceId: String,
    @SerializedName("resourceType")
    val resourceType: String,
    // All roles in one string, separated by comma.
    @SerializedName("role")
    val role: String,
    @SerializedName("accessType")
    val accessType: String,
    // Csv string representation of time access
    @Nullable
    @SerializedName("accessTimes")
    val accessTimes: String?,
    // Detailed descriptions of recurrent access times
    @Nullable
    @SerializedName("accessRecurrence")
    val accessRecurrence: String?,
    // The schedule for the access specified in RFC 5545 Recurrence Rules
    @Nullable
    @SerializedName("schedule")
    val schedule: String?,
    // To be used with roles arm, disarm for ASO resource type only. This can be a list of one or more global settings at ASO when site security management is enabled
    @Nullable
    @SerializedName("resourceOptions")
    val resourceAccessOptions: ResourceAccessOptions?
) {
    /**
     * An invite by schedule type: a recurring rule goes in schedule, a temporary one's bounds in
     * accessTimes.
     */
    constructor(
        invitedUserId: String,
        invitedUserName: String,
        deviceId: String,
        resourceType: String,
        role: String,
        scheduleType: String,
        resourceAccessOptions: ResourceAccessOptions?,
        rdate: String?,
        rrule: String?,
        timeZone: String?,
    ) : this(invitedUserId, invitedUserName, deviceId, resourceType, role, scheduleType, rdate, null, rrule, resourceAccessOptions)
}
