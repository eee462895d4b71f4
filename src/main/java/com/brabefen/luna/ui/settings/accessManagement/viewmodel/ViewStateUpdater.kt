package com.brabefen.luna.ui.settings.accessManagement.viewmodel

import com.brabefen.luna.utils.viewmodel.ViewModelResult

/**
 * Update block that publishes [result] as the view model's current view state.
 */
internal class ViewStateUpdater(
    private val viewModel: AccessControlViewModel,
    private val result: ViewModelResult<AccessControlViewModel.AccessControlViewState>
) {

    operator fun invoke() {
        // Overwrites the previous result outright rather than merging into it.
        viewModel.viewStateLiveData.value = result
    }
}
