/*
 * Dagger assisted factory for PandoraSettingsViewModel, whose two String arguments are told apart
 * by the "lockId" and "serialNumber" qualifiers.
 */
package com.brabefen.luna.ui.settings.keypad.pandora.viewmodel

import dagger.assisted.Assisted
import dagger.assisted.AssistedFactory

@AssistedFactory
interface PandoraSettingsViewModelFactory {
    /**
     * Both qualifier names must match the constructor's, or the two strings bind to each other's
     * parameter.
     */
    fun create(@Assisted("lockId") lockId: String, @Assisted("serialNumber") serialNumber: String): PandoraSettingsViewModel
}
