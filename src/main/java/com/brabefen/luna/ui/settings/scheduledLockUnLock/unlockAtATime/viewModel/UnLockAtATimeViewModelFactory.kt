/*
 * Assisted factory that builds the unlock-at-a-time view model for one lock id.
 */
package com.brabefen.luna.ui.settings.scheduledLockUnLock.unlockAtATime.viewModel

import dagger.assisted.AssistedFactory

@AssistedFactory
interface UnLockAtATimeViewModelFactory {
    fun create(lockId: String): UnLockAtATimeViewModel
}
