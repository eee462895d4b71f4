package com.brabefen.luna.ui.settings.accessManagement.model

import com.google.gson.annotations.SerializedName

/**
 * Request body that changes a user's roles. Only the role string is sent.
 */
data class UpdateUserAccessToResourcesRequest(
    // All roles in one string, separated by comma.
    @SerializedName("role")
    val role: String
)
