/*
 * Carries this step's ModuleConfigViewState between navigation destinations. toBundle stores it as
 * a Parcelable under moduleNotFoundFragmentArgument, and fromBundle reads it back under the same
 * key.
 */
package com.brabefen.luna.ui.settings.enrollment.view

import android.os.Bundle
import androidx.core.os.BundleCompat
import androidx.navigation.NavArgs
import com.brabefen.luna.ui.settings.enrollment.model.ModuleConfigViewState

/** Arguments of the moduleNotFoundFragment step (navigation_module_enrollment): the step's state. */
data class ModuleNotFoundFragmentArgs(val moduleNotFoundFragmentArgument: ModuleConfigViewState) : NavArgs {

    fun toBundle() = Bundle().apply { putParcelable("moduleNotFoundFragmentArgument", moduleNotFoundFragmentArgument) }

    class Builder(private val moduleNotFoundFragmentArgument: ModuleConfigViewState) {
        fun build() = ModuleNotFoundFragmentArgs(moduleNotFoundFragmentArgument)
    }

    companion object {
        /**
         * Java callers can call fromBundle on the class itself; a bundle without the key, or
         * holding null under it, throws IllegalArgumentException.
         */
        @JvmStatic
        fun fromBundle(bundle: Bundle) = ModuleNotFoundFragmentArgs(
            BundleCompat.getParcelable(bundle, "moduleNotFoundFragmentArgument", ModuleConfigViewState::class.java)
                ?: throw IllegalArgumentException("Required argument \"moduleNotFoundFragmentArgument\" is missing")
        )
    }
}
