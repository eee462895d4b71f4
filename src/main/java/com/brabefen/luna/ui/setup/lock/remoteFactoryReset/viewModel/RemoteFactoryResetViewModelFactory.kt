package com.brabefen.luna.ui.setup.lock.remoteFactoryReset.viewModel

import dagger.assisted.AssistedFactory

/** Makes the [RemoteFactoryResetViewModel] for the serial number and the owned locks the lock setup found. */
@AssistedFactory
interface RemoteFactoryResetViewModelFactory {
    fun create(serialNumber: String?, scannedLockList: ArrayList<String>): RemoteFactoryResetViewModel
}
