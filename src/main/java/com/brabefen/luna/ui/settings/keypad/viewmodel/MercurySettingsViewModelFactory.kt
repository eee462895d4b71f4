/*
 * Lets Dagger build a MercurySettingsViewModel for a device address passed in when it is called.
 */
package com.brabefen.luna.ui.settings.keypad.viewmodel

import dagger.assisted.AssistedFactory

@AssistedFactory
interface MercurySettingsViewModelFactory {
    fun create(deviceAddress: String): MercurySettingsViewModel
}
