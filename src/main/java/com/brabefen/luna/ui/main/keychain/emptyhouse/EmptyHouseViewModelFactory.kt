/*
 * Lets Hilt build EmptyHousesViewModel from a caller-supplied starting state.
 */
package com.brabefen.luna.ui.main.keychain.emptyhouse

import dagger.assisted.AssistedFactory

@AssistedFactory
interface EmptyHouseViewModelFactory {
    fun create(initialState: EmptyHousesViewModel.EmptyHousesUiState): EmptyHousesViewModel
}
