/*
 * Dagger assisted factory for PandoraResetViewModel; the named qualifiers keep its two String
 * arguments apart.
 */
package com.brabefen.luna.ui.settings.keypad.pandora.viewmodel

import dagger.assisted.Assisted
import dagger.assisted.AssistedFactory

@AssistedFactory
interface PandoraResetViewModelFactory {
    fun create(@Assisted("lockId") lockId: String, @Assisted("serialNumber") serialNumber: String): PandoraResetViewModel
}
