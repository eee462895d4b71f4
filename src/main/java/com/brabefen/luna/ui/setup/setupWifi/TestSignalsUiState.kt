package com.brabefen.luna.ui.setup.setupWifi

import com.brabefen.luna.ui.setup.common.wifiProvision.viewmodel.TestSignalViewModel.SignalBetween
import com.brabefen.luna.ui.setup.common.wifiProvision.viewmodel.TestSignalViewModel.SignalType
import com.brabefen.luna.wifi.setup.model.ConnectedDeviceType
import com.brabefen.luna.wifi.setup.model.impl.ConnectedDevice

/**
 * What the signal-test screens show: the leg under test ([signalBetween], [signalType]), its message and
 * result, the dialogs open, and the images of the device and of its lock.
 */
data class TestSignalsUiState(
    val connectedDevice: ConnectedDevice,
    val signalTypes: List<SignalType>,
    val signalBetween: SignalBetween,
    val signalType: SignalType? = null,
    val result: TestSignalMessage? = null,
    val resultType: TestSignalResult? = null,
    val showErrorDialog: Boolean = false,
    val showResultDialog: Boolean = false,
    val showQuitConfirmation: Boolean = false,
    val ventImageModel: String? = null,
    val lockImageModel: String? = null,
) {
    companion object {
        /**
         * A lock's Wi-Fi module has one leg (lock to router); a bridge starts with its link to the lock when
         * Bluetooth is tested, else with its link to the router.
         */
        fun initState(connectedDevice: ConnectedDevice, signalTypes: List<SignalType>) = TestSignalsUiState(
            connectedDevice = connectedDevice,
            signalTypes = signalTypes,
            signalBetween = when {
                connectedDevice.type == ConnectedDeviceType.LOCK -> SignalBetween.LOCK_ROUTER
                signalTypes.contains(SignalType.BLE) -> SignalBetween.CONNECT_LOCK
                else -> SignalBetween.CONNECT_ROUTER
            },
        )
    }
}
