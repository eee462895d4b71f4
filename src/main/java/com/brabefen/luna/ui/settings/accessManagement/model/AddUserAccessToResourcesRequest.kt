package com.brabefen.luna.ui.settings.accessManagement.model

import com.google.gson.annotations.SerializedName

/**
 * Gson request body that gives a user access to a kind of resource.
 */
data class AddUserAccessToResourcesRequest(
    @SerializedName("resourceKind")
    val resourceKind: String,
    @SerializedName("resourceType")
    val resourceType: String,
    // All roles in one string, separated by comma.
    @SerializedName("role")
    val role: String
)
