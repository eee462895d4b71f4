/*
 * Passes the option step's ModuleConfigViewState to the fragment through its arguments Bundle.
 */
package com.brabefen.luna.ui.settings.enrollment.view

import android.os.Bundle
import androidx.core.os.BundleCompat
import androidx.navigation.NavArgs
import com.brabefen.luna.ui.settings.enrollment.model.ModuleConfigViewState

/** Arguments of the moduleEnrollmentOptionFragment step (navigation_module_enrollment): the step's state. */
data class ModuleEnrollmentOptionFragmentArgs(val moduleEnrollmentOptionFragmentArgument: ModuleConfigViewState) : NavArgs {

    /**
     * The Parcelable goes under the key fromBundle looks up.
     */
    fun toBundle() = Bundle().apply { putParcelable("moduleEnrollmentOptionFragmentArgument", moduleEnrollmentOptionFragmentArgument) }

    class Builder(private val moduleEnrollmentOptionFragmentArgument: ModuleConfigViewState) {
        /**
         * Same as calling the constructor.
         */
        fun build() = ModuleEnrollmentOptionFragmentArgs(moduleEnrollmentOptionFragmentArgument)
    }

    companion object {
        /**
         * Static for Java; a Bundle without the key throws IllegalArgumentException.
         */
        @JvmStatic
        fun fromBundle(bundle: Bundle) = ModuleEnrollmentOptionFragmentArgs(
            BundleCompat.getParcelable(bundle, "moduleEnrollmentOptionFragmentArgument", ModuleConfigViewState::class.java)
                ?: throw IllegalArgumentException("Required argument \"moduleEnrollmentOptionFragmentArgument\" is missing")
        )
    }
}
