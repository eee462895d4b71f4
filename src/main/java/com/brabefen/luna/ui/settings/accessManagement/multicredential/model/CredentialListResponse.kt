/*
 * Holds the lists Gson reads for one user's credentials, one nullable list per kind, and picks out
 * the list of a given CredentialType.
 */
package com.brabefen.luna.ui.settings.accessManagement.multicredential.model

import com.brabefen.luna.model.credential.CredentialType
import com.google.gson.annotations.SerializedName

/** The credentials of one user on one lock, one list per credential kind. */
data class CredentialListResponse(
    @SerializedName("finger") val finger: List<CredentialResponse>? = null,
    @SerializedName("palm") val palm: List<CredentialResponse>? = null,
    @SerializedName("face") val face: List<CredentialResponse>? = null,
    @SerializedName("rf") val rf: List<CredentialResponse>? = null
) {
    companion object {
        /**
         * Maps a type to its list and returns an empty list for a missing list or for any other
         * type: PALM with palm null gives an empty list, never null.
         */
        fun getCredentialList(response: CredentialListResponse, type: CredentialType): List<CredentialResponse> =
            when (type) {
                CredentialType.FINGER -> response.finger
                CredentialType.PALM -> response.palm
                CredentialType.FACE -> response.face
                CredentialType.RF -> response.rf
                else -> null
            }.orEmpty()
    }
}
