/*
 * Maps each ModuleUnenrollViewModel state to the screen. Info shows a Next button that starts the
 * unenrollment, and CommandSendSuccess shows a Done button. A failure or Done hands the next step
 * to the enrollment view model. Results that are not Success, such as processing, are skipped
 * entirely.
 */
package com.brabefen.luna.ui.settings.enrollment.view

import androidx.fragment.app.viewModels
import androidx.navigation.fragment.navArgs
import com.brabefen.luna.R
import com.brabefen.luna.ui.settings.enrollment.model.ModuleConfigViewState
import com.brabefen.luna.ui.settings.enrollment.viewmodel.ModuleUnenrollViewModel
import com.brabefen.luna.ui.settings.enrollment.viewmodel.ModuleUnenrollViewModel.UnenrollViewState
import com.brabefen.luna.ui.settings.enrollment.viewmodel.ModuleUnenrollViewModelFactory
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import dagger.hilt.android.AndroidEntryPoint
import dagger.hilt.android.lifecycle.withCreationCallback

/** Unenrolling the lock's module, through [ModuleUnenrollViewModel]'s steps. */
@AndroidEntryPoint
class ModuleUnenrollFragment : ModuleEnrollmentStepFragment() {

    private val args: ModuleUnenrollFragmentArgs by navArgs()
    override val state get() = args.moduleUnenrollFragmentArgument

    private val unenrollViewModel: ModuleUnenrollViewModel by viewModels(extrasProducer = {
        defaultViewModelCreationExtras.withCreationCallback<ModuleUnenrollViewModelFactory> {
            // The cast requires this step's argument to be an UnenrollModule; any other state
            // throws ClassCastException when the view model is first created.
            it.create(state as ModuleConfigViewState.UnenrollModule)
        }
    })

    override fun showStep() {
        // The observer is tied to the view's lifecycle, so it ends with the view, and each new
        // view registers its own.
        unenrollViewModel.viewState.observe(viewLifecycleOwner) { result ->
            if (result !is ViewModelResult.Success) return@observe
            when (val step = result.value) {
                UnenrollViewState.Initial -> Unit
                UnenrollViewState.Info -> {
                    showProgress(false)
                    showText(R.string.module_enrollment_unenroll_module_title)
                    showButton(binding.moduleStepPrimaryButton, R.string.next) {
                        // Progress shows as soon as Next is tapped and is hidden when the next
                        // Info or CommandSendSuccess state arrives.
                        showProgress(true)
                        unenrollViewModel.performUnenrollmentSteps()
                    }
                }
                UnenrollViewState.CommandSendSuccess -> {
                    showProgress(false)
                    showText(R.string.module_settings_list_unenrolled_placeholder)
                    showButton(binding.moduleStepPrimaryButton, R.string.done) {
                        unenrollViewModel.processUserActionDone()
                    }
                }
                is UnenrollViewState.CommandSendFailure -> enrollmentViewModel.processEvent(
                    ModuleConfigViewState.ErrorState(state.lockId, (step.moduleConfigViewState as? ModuleConfigViewState.UnenrollModule)?.error)
                )
                is UnenrollViewState.Done -> enrollmentViewModel.continueAfterUnenrollment()
            }
        }
    }
}
