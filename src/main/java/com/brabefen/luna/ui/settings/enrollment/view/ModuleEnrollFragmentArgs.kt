/*
 * Moves the enroll step's ModuleConfigViewState in and out of the fragment's arguments Bundle.
 */
package com.brabefen.luna.ui.settings.enrollment.view

import android.os.Bundle
import androidx.core.os.BundleCompat
import androidx.navigation.NavArgs
import com.brabefen.luna.ui.settings.enrollment.model.ModuleConfigViewState

/** Arguments of the moduleEnrollFragment step (navigation_module_enrollment): the step's state. */
data class ModuleEnrollFragmentArgs(val moduleEnrollFragmentArgument: ModuleConfigViewState) : NavArgs {

    /**
     * Uses the key fromBundle reads back.
     */
    fun toBundle() = Bundle().apply { putParcelable("moduleEnrollFragmentArgument", moduleEnrollFragmentArgument) }

    /**
     * Builder form of the one-argument constructor.
     */
    class Builder(private val moduleEnrollFragmentArgument: ModuleConfigViewState) {
        fun build() = ModuleEnrollFragmentArgs(moduleEnrollFragmentArgument)
    }

    companion object {
        /**
         * Static for Java callers; without the key it throws IllegalArgumentException rather than
         * giving a null state.
         */
        @JvmStatic
        fun fromBundle(bundle: Bundle) = ModuleEnrollFragmentArgs(
            BundleCompat.getParcelable(bundle, "moduleEnrollFragmentArgument", ModuleConfigViewState::class.java)
                ?: throw IllegalArgumentException("Required argument \"moduleEnrollFragmentArgument\" is missing")
        )
    }
}
