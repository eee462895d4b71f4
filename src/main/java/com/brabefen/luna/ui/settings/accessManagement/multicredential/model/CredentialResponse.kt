package com.brabefen.luna.ui.settings.accessManagement.multicredential.model

import com.google.gson.annotations.SerializedName

/** One credential (fingerprint, palm, face, card) of a user on a lock, as the credential list returns it. */
data class CredentialResponse(
    @SerializedName("id") val id: String = "",
    @SerializedName("name") val name: String = "",
    @SerializedName("slot") val slot: Int = 0,
    @SerializedName("state") val state: String? = null
) {
    companion object {
        const val STATE_CREATED = "created"
        const val STATE_LOADED = "loaded"
        const val STATE_DELETING = "deleting"

        /** True when the name holds a character other than a letter, a digit or a space. */
        fun containSpecialChar(name: String): Boolean = name.any { !it.isLetterOrDigit() && !it.isWhitespace() }
    }
}

/** Sent to the cloud, not yet loaded on the lock. */
val CredentialResponse.isPending: Boolean
    get() = state.equals(CredentialResponse.STATE_CREATED, ignoreCase = true)

val CredentialResponse.isDeleting: Boolean
    get() = state.equals(CredentialResponse.STATE_DELETING, ignoreCase = true)

/** Only a credential that is on the lock may be renamed or deleted. */
val CredentialResponse.isEditable: Boolean
    get() = state.equals(CredentialResponse.STATE_LOADED, ignoreCase = true)

fun CredentialResponse.canBeRenamed(): Boolean = isEditable

fun CredentialResponse.canBeDeleted(): Boolean = isEditable
