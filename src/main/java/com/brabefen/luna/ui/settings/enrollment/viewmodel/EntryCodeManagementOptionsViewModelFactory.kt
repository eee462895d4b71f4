/*
 * Hilt assisted factory that builds EntryCodeManagementOptionsViewModel for one
 * EntryCodeManagementOptions step, whose lockId it then uses.
 */
package com.brabefen.luna.ui.settings.enrollment.viewmodel

import com.brabefen.luna.ui.settings.enrollment.model.ModuleConfigViewState
import dagger.assisted.AssistedFactory

@AssistedFactory
interface EntryCodeManagementOptionsViewModelFactory {
    fun create(parentViewState: ModuleConfigViewState.EntryCodeManagementOptions): EntryCodeManagementOptionsViewModel
}
