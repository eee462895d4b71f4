/*
 * Wraps the SerialNumberNotMatched state for navigation. It is stored as one Parcelable under
 * remoteFactoryResetViewState, written by toBundle and read by fromBundle, and Builder builds the
 * same wrapper from a given state.
 */
package com.brabefen.luna.ui.setup.lock.remoteFactoryReset.view

import android.os.Bundle
import androidx.core.os.BundleCompat
import androidx.navigation.NavArgs
import com.brabefen.luna.ui.setup.lock.remoteFactoryReset.model.RemoteFactoryResetStates

/** Arguments of the serialNumberNotMatched step (nav_remotefactoryreset): the step's state. */
data class SerialNumberNotMatchedFragmentArgs(val remoteFactoryResetViewState: RemoteFactoryResetStates.SerialNumberNotMatched) : NavArgs {

    fun toBundle() = Bundle().apply { putParcelable("remoteFactoryResetViewState", remoteFactoryResetViewState) }

    class Builder(private val remoteFactoryResetViewState: RemoteFactoryResetStates.SerialNumberNotMatched) {
        fun build() = SerialNumberNotMatchedFragmentArgs(remoteFactoryResetViewState)
    }

    companion object {
        /**
         * A bundle without a SerialNumberNotMatched Parcelable under that key throws
         * IllegalArgumentException rather than yielding a null state.
         */
        @JvmStatic
        fun fromBundle(bundle: Bundle) = SerialNumberNotMatchedFragmentArgs(
            BundleCompat.getParcelable(bundle, "remoteFactoryResetViewState", RemoteFactoryResetStates.SerialNumberNotMatched::class.java)
                ?: throw IllegalArgumentException("Required argument \"remoteFactoryResetViewState\" is missing")
        )
    }
}
