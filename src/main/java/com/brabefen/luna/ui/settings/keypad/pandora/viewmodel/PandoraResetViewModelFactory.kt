package com.brabefen.luna.ui.settings.keypad.pandora.viewmodel

import dagger.assisted.AssistedFactory

@AssistedFactory
interface PandoraResetViewModelFactory {
    fun create(lockId: String, serialNumber: String): PandoraResetViewModel
}
