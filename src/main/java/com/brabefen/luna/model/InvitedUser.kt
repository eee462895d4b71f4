package com.brabefen.luna.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/** A person invited to a house who has no account yet: the invitations sent to them and their name. */
@Parcelize
data class InvitedUser(
    val invitationIDs: List<String>,
    val fullName: String
) : Parcelable
