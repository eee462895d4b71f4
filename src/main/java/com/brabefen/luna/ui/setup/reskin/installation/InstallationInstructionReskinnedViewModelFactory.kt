/*
 * Dagger assisted factory that builds the installation guide's view model from the initial UI
 * state passed in.
 */
package com.brabefen.luna.ui.setup.reskin.installation

import dagger.assisted.AssistedFactory

@AssistedFactory
interface InstallationInstructionReskinnedViewModelFactory {
    fun create(initialState: InstallationInstructionUiState): InstallationInstructionReskinnedViewModel
}
