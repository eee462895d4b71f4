package com.brabefen.luna.ui.settings.accessManagement.interactiveCredential.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/** Whose palm or face the lock learns: a user who has an account, or a person being invited by name. */
sealed class RegisterInteractiveCredentialUser : Parcelable {
    @Parcelize
    data class ExistingUser(val userId: String) : RegisterInteractiveCredentialUser()

    @Parcelize
    data class InvitedUser(val firstName: String?, val lastName: String?) : RegisterInteractiveCredentialUser()
}
