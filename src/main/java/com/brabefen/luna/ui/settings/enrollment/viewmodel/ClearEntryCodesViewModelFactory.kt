/*
 * Hilt assisted factory that builds a ClearEntryCodesViewModel for the ClearEntryCodes step it is
 * given.
 */
package com.brabefen.luna.ui.settings.enrollment.viewmodel

import com.brabefen.luna.ui.settings.enrollment.model.ModuleConfigViewState
import dagger.assisted.AssistedFactory

@AssistedFactory
interface ClearEntryCodesViewModelFactory {
    fun create(viewState: ModuleConfigViewState.ClearEntryCodes): ClearEntryCodesViewModel
}
