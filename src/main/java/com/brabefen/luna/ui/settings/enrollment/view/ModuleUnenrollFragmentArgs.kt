/*
 * Carries this step's ModuleConfigViewState between navigation destinations. toBundle stores it as
 * a Parcelable under moduleUnenrollFragmentArgument, and fromBundle reads it back under the same
 * key.
 */
package com.brabefen.luna.ui.settings.enrollment.view

import android.os.Bundle
import androidx.core.os.BundleCompat
import androidx.navigation.NavArgs
import com.brabefen.luna.ui.settings.enrollment.model.ModuleConfigViewState

/** Arguments of the moduleUnenrollFragment step (navigation_module_enrollment): the step's state. */
data class ModuleUnenrollFragmentArgs(val moduleUnenrollFragmentArgument: ModuleConfigViewState) : NavArgs {

    fun toBundle() = Bundle().apply { putParcelable("moduleUnenrollFragmentArgument", moduleUnenrollFragmentArgument) }

    class Builder(private val moduleUnenrollFragmentArgument: ModuleConfigViewState) {
        fun build() = ModuleUnenrollFragmentArgs(moduleUnenrollFragmentArgument)
    }

    companion object {
        /**
         * Java callers can call fromBundle on the class itself; a bundle without the key, or
         * holding null under it, throws IllegalArgumentException.
         */
        @JvmStatic
        fun fromBundle(bundle: Bundle) = ModuleUnenrollFragmentArgs(
            BundleCompat.getParcelable(bundle, "moduleUnenrollFragmentArgument", ModuleConfigViewState::class.java)
                ?: throw IllegalArgumentException("Required argument \"moduleUnenrollFragmentArgument\" is missing")
        )
    }
}
