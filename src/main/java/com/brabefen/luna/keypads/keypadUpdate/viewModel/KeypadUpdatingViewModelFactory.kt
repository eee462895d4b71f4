package com.brabefen.luna.keypads.keypadUpdate.viewModel

import dagger.assisted.AssistedFactory

/** Makes the [KeypadUpdatingViewModel] for the keypad of the lock with the given id. */
@AssistedFactory
interface KeypadUpdatingViewModelFactory {
    fun create(lockId: String): KeypadUpdatingViewModel
}
