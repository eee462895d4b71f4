package com.brabefen.luna.ui.setup.lock.masterCodeManager

import dagger.assisted.AssistedFactory

/** Makes the [MasterCodeSetupActivityViewModel] for its given arguments. */
@AssistedFactory
interface MasterCodeSetupActivityViewModelFactory {
    fun create(mLockId: String?): MasterCodeSetupActivityViewModel
}
