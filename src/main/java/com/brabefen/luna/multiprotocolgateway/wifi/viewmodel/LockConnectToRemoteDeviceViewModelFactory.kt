package com.brabefen.luna.multiprotocolgateway.wifi.viewmodel

import dagger.assisted.AssistedFactory

/** Makes the [LockConnectToRemoteDeviceViewModel] for the lock with the given id. */
@AssistedFactory
interface LockConnectToRemoteDeviceViewModelFactory {
    fun create(lockId: String): LockConnectToRemoteDeviceViewModel
}
