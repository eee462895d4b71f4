/*
 * Carries the step's ModuleConfigViewState to the fragment as one Parcelable in its arguments
 * Bundle.
 */
package com.brabefen.luna.ui.settings.enrollment.view

import android.os.Bundle
import androidx.core.os.BundleCompat
import androidx.navigation.NavArgs
import com.brabefen.luna.ui.settings.enrollment.model.ModuleConfigViewState

/** Arguments of the clearEntryCodesFragment step (navigation_module_enrollment): the step's state. */
data class ClearEntryCodesFragmentArgs(val clearEntryCodesFragmentArgument: ModuleConfigViewState) : NavArgs {

    /**
     * The key must match the one fromBundle reads.
     */
    fun toBundle() = Bundle().apply { putParcelable("clearEntryCodesFragmentArgument", clearEntryCodesFragmentArgument) }

    /**
     * Java-style builder over the same single argument.
     */
    class Builder(private val clearEntryCodesFragmentArgument: ModuleConfigViewState) {
        fun build() = ClearEntryCodesFragmentArgs(clearEntryCodesFragmentArgument)
    }

    companion object {
        /**
         * A Bundle without the key throws IllegalArgumentException, so the state is never null.
         */
        @JvmStatic
        fun fromBundle(bundle: Bundle) = ClearEntryCodesFragmentArgs(
            BundleCompat.getParcelable(bundle, "clearEntryCodesFragmentArgument", ModuleConfigViewState::class.java)
                ?: throw IllegalArgumentException("Required argument \"clearEntryCodesFragmentArgument\" is missing")
        )
    }
}
