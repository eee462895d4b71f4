package com.brabefen.luna.ui.setup.common.wifiProvision.viewmodel

import com.brabefen.luna.wifi.setup.model.impl.ConnectedDevice
import dagger.assisted.AssistedFactory

@AssistedFactory
interface TestSignalViewModelFactory {
    /** Without [signalTypes], the lock's Bluetooth link and then its Wi-Fi link are tested. */
    fun create(
        lockDevice: ConnectedDevice,
        isLockCheckNeeded: Boolean,
        signalTypes: List<TestSignalViewModel.SignalType> =
            listOf(TestSignalViewModel.SignalType.BLE, TestSignalViewModel.SignalType.WIFI),
    ): TestSignalViewModel
}
