package com.brabefen.luna.keypads.setupComplete.viewModel

import dagger.assisted.AssistedFactory

/** Makes the [KeypadSetupCompleteViewModel] of the lock the keypad was added to. */
@AssistedFactory
interface KeypadSetupCompleteViewModelFactory {
    fun create(lockId: String): KeypadSetupCompleteViewModel
}
