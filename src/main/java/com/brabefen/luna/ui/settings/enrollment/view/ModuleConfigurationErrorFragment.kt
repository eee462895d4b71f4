/*
 * Shows a failed step's message and offers to restart at the option step or to quit.
 */
package com.brabefen.luna.ui.settings.enrollment.view

import androidx.navigation.fragment.navArgs
import com.brabefen.luna.R
import com.brabefen.luna.ui.settings.enrollment.model.ModuleConfigViewState
import com.brabefen.luna.ui.settings.enrollment.model.ModuleConfigViewState.ModuleEnrollmentErrors
import dagger.hilt.android.AndroidEntryPoint

/** A step failed: what went wrong, a new start or leaving. */
@AndroidEntryPoint
class ModuleConfigurationErrorFragment : ModuleEnrollmentStepFragment() {

    private val args: ModuleConfigurationErrorFragmentArgs by navArgs()
    override val state get() = args.moduleConfigurationErrorFragmentArgument
    /**
     * Skips the module image on this step.
     */
    override val showsImage = false

    override fun showStep() {
        val error = (state as? ModuleConfigViewState.ErrorState)?.error
        // Only BLE_ERROR gets the Bluetooth text; API_ERROR, no error, or a state other than
        // ErrorState show the generic one.
        showText(if (error == ModuleEnrollmentErrors.BLE_ERROR) R.string.bluetooth_error else R.string.error_generic)
        showButton(binding.moduleStepPrimaryButton, R.string.try_again) {
            // Restarting drops the serial number and the error.
            enrollmentViewModel.processEvent(ModuleConfigViewState.ModuleEnrollmentOption(state.lockId, null, null))
        }
        showButton(binding.moduleStepSecondaryButton, R.string.quit) {
            // Quitting is sent as a request, not a finish.
            enrollmentViewModel.processEvent(ModuleConfigViewState.UserQuitRequest(state.lockId))
        }
    }
}
