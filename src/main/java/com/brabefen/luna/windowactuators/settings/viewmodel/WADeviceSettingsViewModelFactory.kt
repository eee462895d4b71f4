/*
 * Creates WADeviceSettingsViewModel, which reads its system and house ids from SavedStateHandle.
 */
package com.brabefen.luna.windowactuators.settings.viewmodel

import dagger.assisted.AssistedFactory

@AssistedFactory
interface WADeviceSettingsViewModelFactory {
    fun create(): WADeviceSettingsViewModel
}
