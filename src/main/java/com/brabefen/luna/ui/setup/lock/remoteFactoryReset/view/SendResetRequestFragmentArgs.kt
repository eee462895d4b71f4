/*
 * Carries the SendResetRequest state between destinations as one Parcelable under the key
 * remoteFactoryResetViewState. toBundle writes it, fromBundle reads it back, and Builder wraps a
 * given state.
 */
package com.brabefen.luna.ui.setup.lock.remoteFactoryReset.view

import android.os.Bundle
import androidx.core.os.BundleCompat
import androidx.navigation.NavArgs
import com.brabefen.luna.ui.setup.lock.remoteFactoryReset.model.RemoteFactoryResetStates

/** Arguments of the sendResetRequest step (nav_remotefactoryreset): the step's state. */
data class SendResetRequestFragmentArgs(val remoteFactoryResetViewState: RemoteFactoryResetStates.SendResetRequest) : NavArgs {

    /**
     * The key must match the one fromBundle reads, or the state is lost on the way.
     */
    fun toBundle() = Bundle().apply { putParcelable("remoteFactoryResetViewState", remoteFactoryResetViewState) }

    class Builder(private val remoteFactoryResetViewState: RemoteFactoryResetStates.SendResetRequest) {
        fun build() = SendResetRequestFragmentArgs(remoteFactoryResetViewState)
    }

    companion object {
        /**
         * Throws IllegalArgumentException when the bundle lacks that Parcelable of this exact
         * type, so a missing state fails on first access instead of arriving as null.
         */
        @JvmStatic
        fun fromBundle(bundle: Bundle) = SendResetRequestFragmentArgs(
            BundleCompat.getParcelable(bundle, "remoteFactoryResetViewState", RemoteFactoryResetStates.SendResetRequest::class.java)
                ?: throw IllegalArgumentException("Required argument \"remoteFactoryResetViewState\" is missing")
        )
    }
}
