/*
 * Builds the try-out view model from two lock ids and a try-out type.
 */
package com.brabefen.luna.ui.settings.dualLock.viewModel

import dagger.assisted.Assisted
import dagger.assisted.AssistedFactory

@AssistedFactory
interface TryOutDualLockRegisterViewModelFactory {
    /**
     * The names must match the view model's constructor.
     */
    fun create(
        @Assisted("primaryDualLockId") primaryLockId: String,
        @Assisted("secondaryLockId") secondaryLockId: String,
        @Assisted("tryOutType") tryOutType: String,
    ): TryOutDualLockRegisterViewModel
}
