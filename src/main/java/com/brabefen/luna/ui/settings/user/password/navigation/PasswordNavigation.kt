/*
 * Lists the password flow's destinations as one sealed type that is both Serializable and
 * Parcelable.
 */
package com.brabefen.luna.ui.settings.user.password.navigation

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize
import kotlinx.serialization.Serializable

@Serializable
@Parcelize
sealed class PasswordNavigation : Parcelable {

    @Serializable
    @Parcelize
    data object VerifyPasswordScreen : PasswordNavigation()

    @Serializable
    @Parcelize
    data class CreateNewPasswordScreen(
        val stepToken: String? = null,
        val hasPassword: Boolean = false
    ) : PasswordNavigation()
}
