/*
 * Bridges the universal setup view model to WifiNetworkContent by resolving the current view state
 * and building the callbacks that screen invokes. Showing the error dialog sets showErrorDialog to
 * true. Scanning and rescanning both ask the view model to scan from setup. Choosing a network
 * forwards the chosen SSID along with the device SSID and BSSID held in the two mutable states.
 */
package com.brabefen.luna.ui.common.universal.setup

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.brabefen.luna.ui.common.universal.setup.viewmodel.UniversalDeviceSetupViewModel
import com.brabefen.luna.utils.viewmodel.ViewModelResult

@Composable
internal fun WifiNetworkListScreenContent(viewModel: UniversalDeviceSetupViewModel,
                                          context: Context,
                                          deviceName: String,
                                          onNetworkSelected: (ssid: String, deviceSsid: String, deviceBssid: String) -> Unit,
                                          onDone: () -> Unit,
                                          viewStateResult: State<ViewModelResult<UniversalDeviceSetupViewModel.UniversalDeviceSetupViewState>>,
                                          showErrorDialog: MutableState<Boolean>,
                                          wifiDeviceSsid: MutableState<String>,
                                          wifiDeviceBssid: MutableState<String>) {
    val state = getViewStateResult(viewStateResult = viewStateResult)

    // Show an error alert dialog
    val showDialog = { setShowErrorDialog(showErrorDialog, true) }

    // Scan and rescan make the identical call with fromSetup true and fromToggle false, so the
    // initial list request and a rescan behave the same.
    val scanNetworks = { viewModel.scanForWifiNetworks(context = context, deviceName = deviceName, fromSetup = true, fromToggle = false) }
    val rescanNetworks = { viewModel.scanForWifiNetworks(context = context, deviceName = deviceName, fromSetup = true, fromToggle = false) }

    // The device SSID and BSSID helpers run each time a network is picked, not once per
    // composition.
    val networkSelected = { selectedNetworkSSID: String ->
        onNetworkSelected(selectedNetworkSSID, getWifiDeviceSsid(wifiDeviceSsid), getWifiDeviceBssid(wifiDeviceBssid))
    }

    // Show the network list content
    WifiNetworkContent(state = state,
        showAlertDialog = showDialog,
        listState = scanNetworks,
        rescanNetworkList = rescanNetworks,
        onNetworkSelected = networkSelected,
        onDone = onDone)
}
