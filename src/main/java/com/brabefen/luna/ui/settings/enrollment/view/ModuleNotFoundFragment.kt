/*
 * Shows the install-module message with a Try again button, which sends an EnrollModule event for
 * this step's lock to the enrollment view model.
 */
package com.brabefen.luna.ui.settings.enrollment.view

import androidx.navigation.fragment.navArgs
import com.brabefen.luna.R
import com.brabefen.luna.ui.settings.enrollment.model.ModuleConfigViewState
import dagger.hilt.android.AndroidEntryPoint

/** The lock reports no module: how to fit one, and a new try. */
@AndroidEntryPoint
class ModuleNotFoundFragment : ModuleEnrollmentStepFragment() {

    private val args: ModuleNotFoundFragmentArgs by navArgs()
    /**
     * This is a getter, so each tap reads the state from the navigation arguments this step was
     * opened with.
     */
    override val state get() = args.moduleNotFoundFragmentArgument

    override fun showStep() {
        showText(R.string.setup_devices_install_module_message)
        showButton(binding.moduleStepPrimaryButton, R.string.try_again) {
            enrollmentViewModel.processEvent(ModuleConfigViewState.EnrollModule(state.lockId))
        }
    }
}
