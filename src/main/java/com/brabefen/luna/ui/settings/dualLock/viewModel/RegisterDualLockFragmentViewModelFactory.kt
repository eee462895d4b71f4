/*
 * Hilt assisted factory for the register view model, used through withCreationCallback once the
 * values are known.
 */
package com.brabefen.luna.ui.settings.dualLock.viewModel

import dagger.assisted.Assisted
import dagger.assisted.AssistedFactory

/** Makes the [RegisterDualLockFragmentViewModel] that links [secondaryDualLockId] to [primaryDualLockId]. */
@AssistedFactory
interface RegisterDualLockFragmentViewModelFactory {
    fun create(
        @Assisted("primaryDualLockId") primaryDualLockId: String,
        @Assisted("secondaryDualLockId") secondaryDualLockId: String,
        @Assisted("unLockTogether") unlockTogether: Boolean,
        @Assisted("lockTogether") lockTogether: Boolean,
        @Assisted("secureLockTogether") secureLockTogether: Boolean
    ): RegisterDualLockFragmentViewModel
}
