/*
 * Single-argument callable that passes the device id it receives straight to toggleSelectDevice on
 * the view model.
 */
package com.brabefen.luna.main.house.favorite.devicelist

internal class ToggleDeviceSelectionRef(
    private val receiver: FavoriteDevicesViewModel,
) : (String) -> Unit {
    private fun toggleDeviceSelection(deviceId: String) {
        this.receiver.toggleSelectDevice(deviceId)
    }

    override fun invoke(deviceId: String) {
        this.toggleDeviceSelection(deviceId = deviceId)
    }
}
