/*
 * Dagger assisted factory passing initialLockName into DisconnectKeypadViewModel at creation.
 */
package com.brabefen.luna.ui.settings.keypad.viewmodel

import dagger.assisted.AssistedFactory

@AssistedFactory
interface DisconnectKeypadViewModelFactory {
    fun create(initialLockName: String): DisconnectKeypadViewModel
}
