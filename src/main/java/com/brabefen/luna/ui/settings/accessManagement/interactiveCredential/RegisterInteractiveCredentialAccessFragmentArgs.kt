/*
 * Reads the registration page's three optional arguments from a Bundle: a lock id string, a
 * parcelable user and a serializable credential type, each left null when its key is absent.
 */
package com.brabefen.luna.ui.settings.accessManagement.interactiveCredential

import android.os.Bundle
import androidx.core.os.BundleCompat
import androidx.navigation.NavArgs
import com.brabefen.luna.model.credential.CredentialType
import com.brabefen.luna.ui.settings.accessManagement.interactiveCredential.model.RegisterInteractiveCredentialUser

/** The registration page's arguments, under the keys [RegisterInteractiveCredentialAccessFragment.createFragment] puts. */
data class RegisterInteractiveCredentialAccessFragmentArgs(
    val comBrabefenLockExtrasKey: String? = null,
    val comBrabefenUserExtrasKey: RegisterInteractiveCredentialUser? = null,
    val comBrabefenCredentialExtrasTypeKey: CredentialType? = null,
) : NavArgs {
    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): RegisterInteractiveCredentialAccessFragmentArgs {
            // Setting this class loader lets the bundle find the app's user class when it
            // unparcels it.
            bundle.classLoader = RegisterInteractiveCredentialUser::class.java.classLoader
            // BundleCompat picks the typed getters on newer Android and falls back to the older
            // ones, giving null for a missing key.
            return RegisterInteractiveCredentialAccessFragmentArgs(
                bundle.getString("com.brabefen.lock_extras_key"),
                BundleCompat.getParcelable(bundle, "com.brabefen.user_extras_key", RegisterInteractiveCredentialUser::class.java),
                BundleCompat.getSerializable(bundle, "com.brabefen.credential_extras_type_key", CredentialType::class.java),
            )
        }
    }
}
