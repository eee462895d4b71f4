/*
 * Passes the VerifySerialNumber state to the serial number entry step. It travels as a single
 * Parcelable under remoteFactoryResetViewState, which toBundle puts and fromBundle gets, and
 * Builder is another way to make it.
 */
package com.brabefen.luna.ui.setup.lock.remoteFactoryReset.view

import android.os.Bundle
import androidx.core.os.BundleCompat
import androidx.navigation.NavArgs
import com.brabefen.luna.ui.setup.lock.remoteFactoryReset.model.RemoteFactoryResetStates

/** Arguments of the verifySerialNumber step (nav_remotefactoryreset): the step's state. */
data class VerifySerialNumberFragmentArgs(val remoteFactoryResetViewState: RemoteFactoryResetStates.VerifySerialNumber) : NavArgs {

    /**
     * The same key that fromBundle reads.
     */
    fun toBundle() = Bundle().apply { putParcelable("remoteFactoryResetViewState", remoteFactoryResetViewState) }

    class Builder(private val remoteFactoryResetViewState: RemoteFactoryResetStates.VerifySerialNumber) {
        fun build() = VerifySerialNumberFragmentArgs(remoteFactoryResetViewState)
    }

    companion object {
        /**
         * Missing state, or state of another type under the key, ends in IllegalArgumentException.
         */
        @JvmStatic
        fun fromBundle(bundle: Bundle) = VerifySerialNumberFragmentArgs(
            BundleCompat.getParcelable(bundle, "remoteFactoryResetViewState", RemoteFactoryResetStates.VerifySerialNumber::class.java)
                ?: throw IllegalArgumentException("Required argument \"remoteFactoryResetViewState\" is missing")
        )
    }
}
