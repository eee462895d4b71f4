package com.brabefen.luna.ui.settings.viewmodel

import dagger.assisted.AssistedFactory

/** Makes the [MasterCodeSettingsViewModel] for the lock it edits. */
@AssistedFactory
interface MasterCodeSettingsViewModelFactory {
    fun create(lockId: String?): MasterCodeSettingsViewModel
}
