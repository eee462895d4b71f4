package com.brabefen.luna.ui.setup.lock.handing.viewmodel

import dagger.assisted.AssistedFactory

/** Makes the [HandingLockActivityViewModel] for the lock the handing screen was opened for. */
@AssistedFactory
interface HandingLockActivityViewModelFactory {
    fun create(lockID: String?, enableBreak: Boolean): HandingLockActivityViewModel
}
