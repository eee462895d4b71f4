/*
 * Compose screen for the window actuator Wi-Fi setup step: it starts a network scan once, then
 * reacts to each value of the view model's state flow. Success states update the shown network
 * list, open the permission dialog, switch to manual setup and go to "WIFI_NAME", or call the
 * manual password callback. Failures are only logged. A chosen network name is URL-encoded into
 * the "INPUT_PASSWORD/" route, and permission results go back to the view model.
 */
package com.brabefen.luna.windowactuators.setup.view

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.tooling.preview.Preview
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.compose.rememberNavController

import com.brabefen.luna.alarms.deviceSettings.BackHandler
import com.brabefen.luna.ui.common.universal.setup.WiFiSetupListScreen
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.brabefen.luna.windowactuators.setup.viewmodel.WindowActuatorSetupHubViewModel

import java.net.URLEncoder
import java.nio.charset.StandardCharsets

import org.slf4j.Logger
import org.slf4j.LoggerFactory

private val logger: Logger = LoggerFactory.getLogger("WindowActuatorSetupWiFiListScreen")

@Composable
fun WindowActuatorSetupWiFiListScreen(
    model: WindowActuatorSetupHubViewModel = viewModel(),
    controller: NavController = rememberNavController(),
    gotoWiFiSetting: () -> Unit = {},
    gotoWifiPasswordScreenWithManual: () -> Unit = {},
){
    val viewState = model.viewState
    val stateCollectAsState = viewState.collectAsState()
    // Whether the permission dialog is visible. It is set true on NeedRequestPermission, and the
    // dialog can change it through onPermissionDialogVisibleChange.
    val state = remember { mutableStateOf(false) }
    // Holds the last AvailableNetworkList received and stays empty until one arrives.
    val networkList = remember { mutableStateOf<List<String>>(emptyList()) }

    // Requests every entry in PERMISSIONS at once and passes the resulting grant map to the view
    // model.
    val launcher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestMultiplePermissions(),
        onResult = { model.registerForActivityResult(it) }
    )
    // Keyed on Unit, so the scan starts once when the screen enters composition and is not
    // repeated on recomposition.
    LaunchedEffect(Unit) {
        model.startScanNetworkInfo()
    }
    // disable system back pass
    BackHandler { }
    // Restarts only when the collected value changes, so recomposition alone does not repeat a
    // navigation or callback.
    LaunchedEffect(stateCollectAsState.value) {
        when(val result = stateCollectAsState.value) {
            is ViewModelResult.Processing -> {
                logger.debug("Processing")
            }
            is ViewModelResult.Success -> {
                when (result.value) {
                    is WindowActuatorSetupHubViewModel.ViewState.AvailableNetworkList -> {
                        networkList.value = result.value.list
                    }
                    is WindowActuatorSetupHubViewModel.ViewState.NeedRequestPermission -> {
                        state.value = true
                    }
                    is WindowActuatorSetupHubViewModel.ViewState.HasPermissionManual -> {
                        // The manual flag is set before navigating to the name entry route.
                        model.setIsManualSetup(true)
                        controller.navigate("WIFI_NAME")
                    }
                    is WindowActuatorSetupHubViewModel.ViewState.OpenPermissionSetting -> {
                        gotoWifiPasswordScreenWithManual()
                    }
                    else -> {
                        logger.debug("Types that do not need to be processed")
                    }
                }
            }
            is ViewModelResult.Failure -> {
                logger.error("view model fail ${result.error}")
            }
        }
    }
    // Network names are encoded so that names with spaces or slashes stay one path segment, for
    // example "My Net/2" becomes "My+Net%2F2".
    WiFiSetupListScreen(
        networkList = networkList.value,
        permissionDialogVisible = state.value,
        onPermissionDialogVisibleChange = { state.value = it },
        onAskLocationPermission = { launcher.launch(WindowActuatorSetupHubViewModel.PERMISSIONS) },
        onOpenWifiSettings = gotoWiFiSetting,
        onNetworkSelected = {
            controller.navigate(route = "INPUT_PASSWORD/${URLEncoder.encode(it, StandardCharsets.UTF_8.name())}")
        },
    ) {
        // The trailing lambda is WiFiSetupListScreen's last parameter. Its outcome comes back only
        // through viewState.
        model.checkPermissionAndManual()
    }
}

@Composable
@Preview
fun WindowActuatorSetupWiFiListScreenPreview() {
    // Uses every default: viewModel(), a new NavController and no-op callbacks.
    WindowActuatorSetupWiFiListScreen()
}
