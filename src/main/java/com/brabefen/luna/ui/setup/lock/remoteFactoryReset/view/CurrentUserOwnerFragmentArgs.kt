/*
 * Carries the step's state in a Bundle under the key remoteFactoryResetViewState. toBundle writes
 * it, fromBundle reads it back, and the Builder only wraps the constructor.
 */
package com.brabefen.luna.ui.setup.lock.remoteFactoryReset.view

import android.os.Bundle
import androidx.core.os.BundleCompat
import androidx.navigation.NavArgs
import com.brabefen.luna.ui.setup.lock.remoteFactoryReset.model.RemoteFactoryResetStates

/** Arguments of the currentUserOwnerFragment step (nav_remotefactoryreset): the step's state. */
data class CurrentUserOwnerFragmentArgs(val remoteFactoryResetViewState: RemoteFactoryResetStates.CurrentUserOwnerOfLock) : NavArgs {

    fun toBundle() = Bundle().apply { putParcelable("remoteFactoryResetViewState", remoteFactoryResetViewState) }

    class Builder(private val remoteFactoryResetViewState: RemoteFactoryResetStates.CurrentUserOwnerOfLock) {
        fun build() = CurrentUserOwnerFragmentArgs(remoteFactoryResetViewState)
    }

    companion object {
        /**
         * Throws IllegalArgumentException when the bundle holds no state under the key. A missing
         * argument therefore fails when the args are read instead of giving a null state.
         */
        @JvmStatic
        fun fromBundle(bundle: Bundle) = CurrentUserOwnerFragmentArgs(
            BundleCompat.getParcelable(bundle, "remoteFactoryResetViewState", RemoteFactoryResetStates.CurrentUserOwnerOfLock::class.java)
                ?: throw IllegalArgumentException("Required argument \"remoteFactoryResetViewState\" is missing")
        )
    }
}
