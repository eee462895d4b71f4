/*
 * Gson model of one user's access to a resource: user and resource ids, serial, type and the list
 * of roles held.
 */
package com.brabefen.luna.ui.settings.accessManagement.model

import com.google.gson.annotations.SerializedName

data class UserAccessResponse(
    @SerializedName("userID")
    val userId: String,
    @SerializedName("resourceSN")
    val resourceSN: String,
    @SerializedName("resourceID")
    val resourceId: String,
    @SerializedName("resourceType")
    val resourceType: String,
    @SerializedName("roles")
    val roles: List<String>,
)
