package com.brabefen.luna.ui.settings.enrollment.view

import androidx.navigation.fragment.navArgs
import com.brabefen.luna.R
import dagger.hilt.android.AndroidEntryPoint

/** Enrolling the module fitted to the lock: the lock is asked for its module. */
@AndroidEntryPoint
class ModuleEnrollFragment : ModuleEnrollmentStepFragment() {

    private val args: ModuleEnrollFragmentArgs by navArgs()
    override val state get() = args.moduleEnrollFragmentArgument

    override fun showStep() {
        showText(R.string.setup_devices_register_module_block_description)
        showButton(binding.moduleStepPrimaryButton, R.string.next) {
            showProgress(true)
            enrollmentViewModel.enrollModule()
        }
    }
}
