/*
 * Builds the view model from a runtime lock id, while Hilt supplies the rest.
 */
package com.brabefen.luna.ui.settings.insideButton.viewModel

import dagger.assisted.AssistedFactory

@AssistedFactory
interface InsideButtonSettingViewModelFactory {
    fun create(lockId: String): InsideButtonSettingViewModel
}
