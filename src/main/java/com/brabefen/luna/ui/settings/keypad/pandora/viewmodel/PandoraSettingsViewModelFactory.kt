package com.brabefen.luna.ui.settings.keypad.pandora.viewmodel

import dagger.assisted.AssistedFactory

@AssistedFactory
interface PandoraSettingsViewModelFactory {
    fun create(lockId: String, serialNumber: String): PandoraSettingsViewModel
}
