/*
 * Holds the Gson-parsed reply to adding an unverified user; the JSON "id" key fills invitationId.
 */
package com.brabefen.luna.ui.settings.accessManagement.alarmCodeOnlyUser

import com.google.gson.annotations.SerializedName

data class AddUnverifiedUserResponse(
    @SerializedName("id")
    val invitationId: String,
    @SerializedName("firstName")
    val firstName: String,
    @SerializedName("lastName")
    val lastName: String
)
