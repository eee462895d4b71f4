/*
 * Wraps the instruction step's ModuleConfigViewState so it travels as one Parcelable in the
 * fragment's arguments Bundle.
 */
package com.brabefen.luna.ui.settings.enrollment.view

import android.os.Bundle
import androidx.core.os.BundleCompat
import androidx.navigation.NavArgs
import com.brabefen.luna.ui.settings.enrollment.model.ModuleConfigViewState

/** Arguments of the moduleEnrollmentInstructionFragment step (navigation_module_enrollment): the step's state. */
data class ModuleEnrollmentInstructionFragmentArgs(val moduleEnrollmentInstructionFragmentArgument: ModuleConfigViewState) : NavArgs {

    /**
     * The key written here is the one fromBundle reads.
     */
    fun toBundle() = Bundle().apply { putParcelable("moduleEnrollmentInstructionFragmentArgument", moduleEnrollmentInstructionFragmentArgument) }

    class Builder(private val moduleEnrollmentInstructionFragmentArgument: ModuleConfigViewState) {
        /**
         * Gives the same args as the constructor.
         */
        fun build() = ModuleEnrollmentInstructionFragmentArgs(moduleEnrollmentInstructionFragmentArgument)
    }

    companion object {
        /**
         * Callable from Java as a static method; a Bundle lacking the key throws
         * IllegalArgumentException.
         */
        @JvmStatic
        fun fromBundle(bundle: Bundle) = ModuleEnrollmentInstructionFragmentArgs(
            BundleCompat.getParcelable(bundle, "moduleEnrollmentInstructionFragmentArgument", ModuleConfigViewState::class.java)
                ?: throw IllegalArgumentException("Required argument \"moduleEnrollmentInstructionFragmentArgument\" is missing")
        )
    }
}
