/*
 * When the effect is disposed, it first hides the model's failed banner and then saves the current
 * selected device, which may be null.
 */
package com.brabefen.luna.multiprotocolgateway.wifi.view

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import com.brabefen.luna.model.AAEDevice
import com.brabefen.luna.multiprotocolgateway.wifi.viewmodel.HubSettingViewModel

internal class DeviceSelectionDisposable(
    private val model: HubSettingViewModel,
    private val selectedDevice: MutableState<AAEDevice?>
) : DisposableEffectResult {
    override fun dispose() {
        model.hideFailedBanner()
        model.saveSelectedDevice(selectedDevice.value)
    }
}
