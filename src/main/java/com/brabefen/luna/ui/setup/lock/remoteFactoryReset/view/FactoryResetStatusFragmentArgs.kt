/*
 * Carries the reset status response in a Bundle under the key factoryResetStatus. toBundle is the
 * write side and fromBundle the read side, and FactoryResetStatusFragment uses both.
 */
package com.brabefen.luna.ui.setup.lock.remoteFactoryReset.view

import android.os.Bundle
import androidx.core.os.BundleCompat
import androidx.navigation.NavArgs
import com.brabefen.luna.ui.setup.lock.remoteFactoryReset.model.FactoryResetStatusResponse

/** Arguments of the factoryResetStatus step (nav_remotefactoryreset): the request's status as the cloud answered it. */
data class FactoryResetStatusFragmentArgs(val factoryResetStatus: FactoryResetStatusResponse) : NavArgs {

    fun toBundle() = Bundle().apply { putParcelable("factoryResetStatus", factoryResetStatus) }

    class Builder(private val factoryResetStatus: FactoryResetStatusResponse) {
        fun build() = FactoryResetStatusFragmentArgs(factoryResetStatus)
    }

    companion object {
        /**
         * A missing response throws IllegalArgumentException instead of producing args with a null
         * status.
         */
        @JvmStatic
        fun fromBundle(bundle: Bundle) = FactoryResetStatusFragmentArgs(
            BundleCompat.getParcelable(bundle, "factoryResetStatus", FactoryResetStatusResponse::class.java)
                ?: throw IllegalArgumentException("Required argument \"factoryResetStatus\" is missing")
        )
    }
}
