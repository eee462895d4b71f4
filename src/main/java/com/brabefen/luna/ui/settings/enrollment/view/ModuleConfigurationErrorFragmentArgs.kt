/*
 * Holds the error step's ModuleConfigViewState and moves it in and out of the fragment's arguments
 * Bundle.
 */
package com.brabefen.luna.ui.settings.enrollment.view

import android.os.Bundle
import androidx.core.os.BundleCompat
import androidx.navigation.NavArgs
import com.brabefen.luna.ui.settings.enrollment.model.ModuleConfigViewState

/** Arguments of the moduleConfigurationErrorFragment step (navigation_module_enrollment): the step's state. */
data class ModuleConfigurationErrorFragmentArgs(val moduleConfigurationErrorFragmentArgument: ModuleConfigViewState) : NavArgs {

    /**
     * Stored as a Parcelable under the same key fromBundle reads; renaming one side breaks the
     * other.
     */
    fun toBundle() = Bundle().apply { putParcelable("moduleConfigurationErrorFragmentArgument", moduleConfigurationErrorFragmentArgument) }

    class Builder(private val moduleConfigurationErrorFragmentArgument: ModuleConfigViewState) {
        /**
         * Same result as the constructor.
         */
        fun build() = ModuleConfigurationErrorFragmentArgs(moduleConfigurationErrorFragmentArgument)
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle) = ModuleConfigurationErrorFragmentArgs(
            BundleCompat.getParcelable(bundle, "moduleConfigurationErrorFragmentArgument", ModuleConfigViewState::class.java)
                ?: throw IllegalArgumentException("Required argument \"moduleConfigurationErrorFragmentArgument\" is missing")
        )
    }
}
