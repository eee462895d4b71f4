package com.brabefen.luna.ui.setup.bridgeV2.viewmodel

import com.brabefen.luna.wifi.setup.model.impl.ConnectedDevice
import com.brabefen.luna.wifi.setup.model.intf.DeviceInfo

/** The bridge registration screen: registered (with the device to provision next), an error, the quit prompt. */
data class BridgeSetupRegisterUiState(
    val isConnected: Boolean = false,
    val deviceInfo: DeviceInfo? = null,
    val connectedDevice: ConnectedDevice? = null,
    val error: BridgeSetupRegisterError? = null,
    val isShowQuitConfirmation: Boolean = false,
)
