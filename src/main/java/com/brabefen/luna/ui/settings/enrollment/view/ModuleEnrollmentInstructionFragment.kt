/*
 * Tells the user the module is enrolled and lets the enrollment view model decide where continuing
 * leads.
 */
package com.brabefen.luna.ui.settings.enrollment.view

import androidx.navigation.fragment.navArgs
import com.brabefen.luna.R
import com.brabefen.luna.ui.settings.enrollment.model.ModuleConfigViewState
import dagger.hilt.android.AndroidEntryPoint

/** The module is enrolled; continuing leads to what follows for the screen's opener. */
@AndroidEntryPoint
class ModuleEnrollmentInstructionFragment : ModuleEnrollmentStepFragment() {

    private val args: ModuleEnrollmentInstructionFragmentArgs by navArgs()
    override val state get() = args.moduleEnrollmentInstructionFragmentArgument

    override fun showStep() {
        showText(R.string.module_settings_list_enrolled)
        showButton(binding.moduleStepPrimaryButton, R.string.continue_text) {
            // The serial number comes from a ModuleEnrollmentInstruction state; it is null for any
            // other state or when that state holds none.
            enrollmentViewModel.continueAfterEnrollment(
                (state as? ModuleConfigViewState.ModuleEnrollmentInstruction)?.moduleSerialNumber
            )
        }
    }
}
