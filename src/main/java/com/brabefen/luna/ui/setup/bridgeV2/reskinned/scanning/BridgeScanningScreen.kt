/*
 * Shows the Wi-Fi scan for the bridge. It builds a scan view model from the shared setup state,
 * watches its LiveData result, and turns a Venus or multi-device-bridge result into a
 * BridgeScanResult. It then calls onNavigate with that result and the setup's lock id. A
 * successful result of any other kind shows an error screen with retry, quit and close. Back
 * presses are swallowed while this screen is up.
 */
package com.brabefen.luna.ui.setup.bridgeV2.reskinned.scanning

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brabefen.luna.R
import com.brabefen.luna.alarms.deviceSettings.BackHandler
import com.brabefen.luna.ui.common.ErrorScreen
import com.brabefen.luna.ui.setup.bridgeV2.model.BridgeSetupType
import com.brabefen.luna.ui.setup.bridgeV2.reskinned.BridgeSetupReskinnedViewModel
import com.brabefen.luna.ui.setup.bridgeV2.viewmodel.BridgeSetupScanDevicesViewModel
import com.brabefen.luna.ui.setup.bridgeV2.viewmodel.BridgeSetupScanDevicesViewModel.ViewState
import com.brabefen.luna.ui.setup.bridgeV2.viewmodel.BridgeSetupScanDevicesViewModelHiltFactory
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.pelnetro.design.composables.PelneTroProgressSpinner
import com.pelnetro.design.theme.MainTheme

/** The bridge the scan found: its serial number and its access point. */
data class BridgeScanResult(val serialNumber: String, val ssid: String, val bssid: String)

/**
 * Scans for the bridge's access point. A bridge found goes on with the lock id the setup already has (null when
 * the user is still to choose the lock); a failed scan can be tried again or the setup quit.
 */
@Composable
fun BridgeScanningScreen(
    viewModel: BridgeSetupReskinnedViewModel,
    onBackToHome: () -> Unit,
    onQuitSetup: () -> Unit,
    onNavigate: (result: BridgeScanResult, id: String?) -> Unit,
) {
    /**
     * The shared state is re-read on each recomposition, but it feeds the scan view model only
     * when that view model is first created.
     */
    val setupState = viewModel.viewState.collectAsStateWithLifecycle().value
    /**
     * The creation callback runs only when no view model exists yet for this owner, so later
     * changes to the setup state do not rebuild the scan with new values.
     */
    val scanViewModel: BridgeSetupScanDevicesViewModel =
        hiltViewModel<BridgeSetupScanDevicesViewModel, BridgeSetupScanDevicesViewModelHiltFactory> { factory ->
            factory.create(
                BridgeSetupType.SetupNewBridge(
                    serialNumber = setupState.serialNumber,
                    lockId = setupState.lockId,
                    bridgeId = null,
                    ssid = null,
                    bssid = null,
                    universalDeviceID = setupState.universalDeviceId,
                )
            )
        }
    val result by scanViewModel.viewState.observeAsState()
    /**
     * Only a Success value counts. Processing, Failure or no value yet all leave state null, which
     * keeps the spinner showing.
     */
    val state = (result as? ViewModelResult.Success)?.value
    val found = when (state) {
        is ViewState.ScanVenusInfo -> BridgeScanResult(state.serialNumber, state.ssid, state.bssid)
        is ViewState.ScanMultiDeviceBridgeInfo -> BridgeScanResult(state.serialNumber, state.ssid, state.bssid)
        else -> null
    }
    /**
     * Keyed on a data class, so an equal result does not navigate twice; a new one does. The lock
     * id may be null when the lock is still to be chosen.
     */
    LaunchedEffect(found) {
        if (found != null) onNavigate(found, setupState.lockId)
    }
    /**
     * The empty handler consumes back presses so the scan cannot be left halfway; leaving goes
     * through the buttons.
     */
    BackHandler {}
    MainTheme {
        Surface {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                // The spinner also stays up after a find, while onNavigate takes the user on.
                if (state == null || found != null) {
                    PelneTroProgressSpinner(text = stringResource(id = R.string.scan_for_device))
                } else {
                    // Try again restarts the Wi-Fi lookup on the same scan view model; close goes
                    // home, while the tertiary button quits the setup.
                    ErrorScreen(
                        title = stringResource(id = R.string.scan_for_device),
                        description = stringResource(id = R.string.wifi_couldnt_connect_generic),
                        showCloseButton = true,
                        primaryButtonText = stringResource(id = R.string.button_try_again),
                        onPrimaryButtonClick = { scanViewModel.getPhoneWifiService() },
                        showTertiaryButton = true,
                        tertiaryButtonText = stringResource(id = R.string.close),
                        onTertiaryButton = onQuitSetup,
                        onClose = onBackToHome,
                    )
                }
            }
        }
    }
}
