/*
 * Shows the step busy while its own view model clears the codes, then passes the enrollment view
 * model the next state from that result.
 */
package com.brabefen.luna.ui.settings.enrollment.view

import androidx.fragment.app.viewModels
import androidx.navigation.fragment.navArgs
import com.brabefen.luna.R
import com.brabefen.luna.ui.settings.enrollment.model.ModuleConfigViewState
import com.brabefen.luna.ui.settings.enrollment.viewmodel.ClearEntryCodesViewModel
import com.brabefen.luna.ui.settings.enrollment.viewmodel.ClearEntryCodesViewModel.ClearEntryCodesViewState
import com.brabefen.luna.ui.settings.enrollment.viewmodel.ClearEntryCodesViewModelFactory
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import dagger.hilt.android.AndroidEntryPoint
import dagger.hilt.android.lifecycle.withCreationCallback

/** Clearing the entry codes kept on the lock, once an outside system manages them. */
@AndroidEntryPoint
class ClearEntryCodesFragment : ModuleEnrollmentStepFragment() {

    private val args: ClearEntryCodesFragmentArgs by navArgs()
    override val state get() = args.clearEntryCodesFragmentArgument

    private val clearViewModel: ClearEntryCodesViewModel by viewModels(extrasProducer = {
        defaultViewModelCreationExtras.withCreationCallback<ClearEntryCodesViewModelFactory> {
            // The step must have been opened with a ClearEntryCodes state; any other state makes
            // this cast throw when clearViewModel is first read.
            it.create(state as ModuleConfigViewState.ClearEntryCodes)
        }
    })

    override fun showStep() {
        showText(R.string.entry_code_management)
        // Buttons stay disabled and none are shown, so the step waits for the result.
        showProgress(true)
        // Bound to the view's lifecycle, so the observer goes away with the view.
        clearViewModel.clearEntryCodeViewState.observe(viewLifecycleOwner) { result ->
            val lockId = state.lockId
            // Cleared codes lead to ModuleSettings and a completed-with-error result leads to
            // ErrorState carrying its error. Any result that is not Success leads to ErrorState
            // with no error.
            enrollmentViewModel.processEvent(
                when (result) {
                    is ViewModelResult.Success -> when (val cleared = result.value) {
                        is ClearEntryCodesViewState.ClearEntryCodesComplete -> ModuleConfigViewState.ModuleSettings(lockId)
                        is ClearEntryCodesViewState.ClearEntryCodesCompleteWithError ->
                            ModuleConfigViewState.ErrorState(lockId, cleared.viewState.error)
                    }
                    else -> ModuleConfigViewState.ErrorState(lockId, null)
                }
            )
        }
    }
}
