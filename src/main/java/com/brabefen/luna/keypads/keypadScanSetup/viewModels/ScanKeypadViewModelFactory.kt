package com.brabefen.luna.keypads.keypadScanSetup.viewModels

import dagger.assisted.AssistedFactory

/** Makes the [ScanKeypadViewModel] of one keypad setup; the serial number is null when the keypad is found by scanning. */
@AssistedFactory
interface ScanKeypadViewModelFactory {
    fun create(inputSerialNumber: String?): ScanKeypadViewModel
}
