/*
 * Each of the three buttons sends the enrollment view model a different next state for this step's
 * lock.
 */
package com.brabefen.luna.ui.settings.enrollment.view

import androidx.navigation.fragment.navArgs
import com.brabefen.luna.R
import com.brabefen.luna.ui.settings.enrollment.model.ModuleConfigViewState
import dagger.hilt.android.AndroidEntryPoint

/** The first step: enroll or unenroll the lock's module, or open its settings. */
@AndroidEntryPoint
class ModuleEnrollmentOptionFragment : ModuleEnrollmentStepFragment() {

    private val args: ModuleEnrollmentOptionFragmentArgs by navArgs()
    override val state get() = args.moduleEnrollmentOptionFragmentArgument

    override fun showStep() {
        showText(R.string.module_enrollment_enroll_unenroll_title)
        // Read once, so every button sends the same lock.
        val lockId = state.lockId
        showButton(binding.moduleStepPrimaryButton, R.string.module_enrollment_enroll_module_title) {
            // The enroll state carries only the lock id.
            enrollmentViewModel.processEvent(ModuleConfigViewState.EnrollModule(lockId))
        }
        showButton(binding.moduleStepSecondaryButton, R.string.module_enrollment_unenroll_module_title) {
            // The unenroll state starts with no error.
            enrollmentViewModel.processEvent(ModuleConfigViewState.UnenrollModule(lockId))
        }
        showButton(binding.moduleStepTertiaryButton, R.string.module_enrollment_module_settings_title) {
            // The settings state needs only the lock id.
            enrollmentViewModel.processEvent(ModuleConfigViewState.ModuleSettings(lockId))
        }
    }
}
