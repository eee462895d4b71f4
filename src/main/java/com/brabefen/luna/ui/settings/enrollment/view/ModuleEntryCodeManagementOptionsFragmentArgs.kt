/*
 * Carries this step's ModuleConfigViewState between navigation destinations. toBundle stores it as
 * a Parcelable under the key moduleSettingsFragmentArgument, and fromBundle reads it back under
 * that key. That is the same key ModuleSettingsFragmentArgs uses, so either class can read a
 * bundle the other wrote.
 */
package com.brabefen.luna.ui.settings.enrollment.view

import android.os.Bundle
import androidx.core.os.BundleCompat
import androidx.navigation.NavArgs
import com.brabefen.luna.ui.settings.enrollment.model.ModuleConfigViewState

/** Arguments of the entryCodeOptionsFragment step (navigation_module_enrollment): the step's state. */
data class ModuleEntryCodeManagementOptionsFragmentArgs(val moduleSettingsFragmentArgument: ModuleConfigViewState) : NavArgs {

    fun toBundle() = Bundle().apply { putParcelable("moduleSettingsFragmentArgument", moduleSettingsFragmentArgument) }

    class Builder(private val moduleSettingsFragmentArgument: ModuleConfigViewState) {
        fun build() = ModuleEntryCodeManagementOptionsFragmentArgs(moduleSettingsFragmentArgument)
    }

    companion object {
        /**
         * Java callers can call fromBundle on the class itself; a bundle without the key, or
         * holding null under it, throws IllegalArgumentException.
         */
        @JvmStatic
        fun fromBundle(bundle: Bundle) = ModuleEntryCodeManagementOptionsFragmentArgs(
            BundleCompat.getParcelable(bundle, "moduleSettingsFragmentArgument", ModuleConfigViewState::class.java)
                ?: throw IllegalArgumentException("Required argument \"moduleSettingsFragmentArgument\" is missing")
        )
    }
}
