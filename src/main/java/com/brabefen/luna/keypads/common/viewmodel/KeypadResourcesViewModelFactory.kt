package com.brabefen.luna.keypads.common.viewmodel

import dagger.assisted.AssistedFactory

/** Makes the [KeypadResourcesViewModel] of the keypad with the given serial number. */
@AssistedFactory
interface KeypadResourcesViewModelFactory {
    fun create(keypadSerialNumber: String): KeypadResourcesViewModel
}
