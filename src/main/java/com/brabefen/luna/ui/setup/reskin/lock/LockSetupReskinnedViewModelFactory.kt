/*
 * Dagger assisted factory that builds the lock setup view model from a given initial state.
 */
package com.brabefen.luna.ui.setup.reskin.lock

import dagger.assisted.AssistedFactory

@AssistedFactory
interface LockSetupReskinnedViewModelFactory {
    fun create(initialState: LockSetupReskinnedUiState): LockSetupReskinnedViewModel
}
