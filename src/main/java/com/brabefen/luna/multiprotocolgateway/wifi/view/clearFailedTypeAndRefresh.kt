package com.brabefen.luna.multiprotocolgateway.wifi.view

import androidx.compose.runtime.MutableState
import com.brabefen.luna.multiprotocolgateway.wifi.model.FailedType
import com.brabefen.luna.multiprotocolgateway.wifi.viewmodel.HubSettingViewModel
import kotlinx.coroutines.delay

/**
 * Purpose: Clear failure state and reload the unconnected device list after a short delay.
 * Inputs: model, failedTypeState.
 * Outputs: None; clears the failure state and triggers a ViewModel-side refresh call.
 */
suspend fun clearFailedTypeAndRefresh(
    model: HubSettingViewModel,
    failedTypeState: MutableState<FailedType?>
) {
    delay(400L)
    // The failure is cleared before the refresh is requested. Cancellation during the delay leaves
    // the failure shown and skips the reload.
    writeFailedType(failedTypeState, null)
    model.getUnconnectedDeviceList()
}
