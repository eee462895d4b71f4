package com.brabefen.luna.ui.settings.accessManagement.multicredential.model

import com.google.gson.annotations.SerializedName

/** Names a credential of a user on a lock: on its creation, or a rename. */
data class UpdateCredentialRequest(
    @SerializedName("credentialType") val credentialType: String,
    @SerializedName("slot") val slot: Int,
    @SerializedName("name") val name: String,
    @SerializedName("updateType") val updateType: UpdateCredentialType
)

enum class UpdateCredentialType {
    @SerializedName("create")
    UPDATE_TYPE_CREATE,

    @SerializedName("rename")
    UPDATE_TYPE_RENAME
}
