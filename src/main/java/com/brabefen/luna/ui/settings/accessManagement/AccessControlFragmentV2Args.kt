/*
 * Carries one parcelable argument between screens by writing it into a Bundle and reading it back
 * under the same key, so toBundle and fromBundle must keep that key in step.
 */
package com.brabefen.luna.ui.settings.accessManagement

import android.os.Bundle
import androidx.navigation.NavArgs
import com.brabefen.luna.ui.settings.accessManagement.viewmodel.AccessControlViewModelArgs

/** Arguments of a user's access screen: which user (registered or invited) in which house. */
data class AccessControlFragmentV2Args(val accessControlViewModelArgs: AccessControlViewModelArgs) : NavArgs {

    fun toBundle(): Bundle = Bundle().apply {
        putParcelable("accessControlViewModelArgs", accessControlViewModelArgs)
    }

    class Builder(private val accessControlViewModelArgs: AccessControlViewModelArgs) {
        fun build() = AccessControlFragmentV2Args(accessControlViewModelArgs)
    }

    companion object {
        @JvmStatic
        @Suppress("DEPRECATION")
        fun fromBundle(bundle: Bundle): AccessControlFragmentV2Args {
            // Points the bundle at this class's class loader before the parcelable is read back,
            // and a bundle that lacks the argument throws from requireNotNull with the message
            // below instead of returning null.
            bundle.classLoader = AccessControlFragmentV2Args::class.java.classLoader
            val args = requireNotNull(bundle.getParcelable<AccessControlViewModelArgs>("accessControlViewModelArgs")) {
                "Required argument \"accessControlViewModelArgs\" is missing"
            }
            return AccessControlFragmentV2Args(args)
        }
    }
}
