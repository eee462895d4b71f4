/*
 * Waits 400 ms, hides the given visibility flag, then asks the view model to reload the hub's
 * connected devices.
 */
package com.brabefen.luna.multiprotocolgateway.wifi.view

import androidx.compose.runtime.MutableState
import com.brabefen.luna.multiprotocolgateway.wifi.viewmodel.HubSettingViewModel
import kotlinx.coroutines.delay

suspend fun delayedHideAndRefreshCoroutine(
    model: HubSettingViewModel,
    visibleState: MutableState<Boolean>
) {
    delay(400)
    visibleState.value = false
    model.getHubConnectedDevices()
}
