package com.brabefen.luna.ui.settings.accessManagement.viewmodel

import android.os.Parcelable

import kotlinx.android.parcel.Parcelize

/**
 * Parcelable so these arguments can travel in a Bundle; sealed, so a `when` over them covers both
 * cases.
 */
sealed class AccessControlViewModelArgs : Parcelable {
    /**
     * Shared by both cases, so callers can read it without checking the subtype.
     */
    abstract val houseId: String

    /**
     * @param houseId The houseId
     * @param userId The id of the user being managed.
     * @param userName The name of the user.
     */
    @Parcelize
    data class RegisteredUserArgs(
        override val houseId: String,
        val userId: String,
        val userName: String
    ) : AccessControlViewModelArgs()

    /**
     * @param houseId The houseId
     * @param invitationIDs List of user invitation ids for invitations sent.
     * @param userName The name of the invited user.
     */
    @Parcelize
    data class InvitedUserArgs(
        override val houseId: String,
        val invitationIDs: List<String>,
        val userName: String
    ) : AccessControlViewModelArgs()
}
