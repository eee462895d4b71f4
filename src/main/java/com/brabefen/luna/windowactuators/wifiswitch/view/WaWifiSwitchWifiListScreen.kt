/*
 * Shows a Wi-Fi network picker for the window actuator setup and turns view model results into UI
 * state or navigation. On first composition it asks the view model to scan. Each Success view
 * state goes through handleViewState, which fills the network list, shows the permission dialog,
 * navigates to manual name entry or calls onOpenSettings. Picking a network puts its URL-encoded
 * SSID into the INPUT_PASSWORD route, and finding none asks the view model to check permission and
 * move on.
 */
package com.brabefen.luna.windowactuators.wifiswitch.view

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.compose.rememberNavController
import com.brabefen.luna.R
import com.brabefen.luna.alarms.deviceSettings.BackHandler
import com.brabefen.luna.ui.common.universal.setup.WiFiSetupListScreen
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.brabefen.luna.windowactuators.wifiswitch.viewmodel.WaWifiSwitchViewModel
import org.slf4j.LoggerFactory
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

private val LOGGER = LoggerFactory.getLogger("WaWifiSwitchWifiListScreen")
@Composable
fun WaWifiSwitchWifiListScreen(
    model: WaWifiSwitchViewModel = viewModel(),
    controller: NavController = rememberNavController(),
    onBack: () -> Unit = {},
    onOpenSettings: () -> Unit = {},
){
    val viewState by model.viewState.collectAsState()
    // Controls the permission dialog: NeedRequestPermission sets it to true, and the dialog's
    // visibility callback writes it back.
    val permissionFlag = remember { mutableStateOf(false) }
    val scanList = remember { mutableStateOf(listOf<String>()) }

    val launcher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        // Permission results go back to the view model, which reports the next step through
        // viewState.
        model.registerForActivityResult(it)
    }
    LaunchedEffect(Unit) {
        model.startScanNetworkInfo()
    }

    BackHandler { }

    // Keyed on viewState, so the effect restarts whenever a new state value arrives.
    LaunchedEffect(viewState) {
        when (val state = viewState) {
            is ViewModelResult.Processing -> {
                LOGGER.debug("Processing")
            }
            is ViewModelResult.Success -> {
                handleViewState(controller, onOpenSettings, scanList, permissionFlag, state.value)
            }
            is ViewModelResult.Failure -> {
                LOGGER.error("view model fail ${state.error}")
            }
        }
    }

    WiFiSetupListScreen(
        stringResource(id = R.string.iot_wifi_list_and_information),
        networkList = scanList.value,
        permissionDialogVisible = permissionFlag.value,
        onPermissionDialogVisibleChange = { permissionFlag.value = it },
        onAskLocationPermission = { launcher.launch(WaWifiSwitchViewModel.PERMISSIONS) },
        onNetworkSelected = {
            // 对SSID进行URL编码
            val encodedSSID = URLEncoder.encode(it, StandardCharsets.UTF_8.name())
            controller.navigate("INPUT_PASSWORD/${encodedSSID}")
        },
        onNoOptionsFound = { model.checkPermissionAndNextScreen(true) },
        onClose = onBack
    )
}

/**
 * Maps a successful view state onto the screen's mutable state or a navigation action, and any
 * state not listed here is only logged.
 */
private fun handleViewState(
    controller: NavController,
    onOpenSettings: () -> Unit,
    scanList: MutableState<List<String>>,
    permissionFlag: MutableState<Boolean>,
    state: WaWifiSwitchViewModel.ViewState,
){
    when (state) {
        is WaWifiSwitchViewModel.ViewState.AvailableNetworkList -> {
            // Replaces the whole list rather than appending to it, so the screen shows only the
            // networks from the latest result.
            scanList.value = state.list
        }
        is WaWifiSwitchViewModel.ViewState.NeedRequestPermission -> {
            permissionFlag.value = true
        }
        is WaWifiSwitchViewModel.ViewState.HasPermissionManual -> {
            controller.navigate("WIFI_NAME")
        }
        is WaWifiSwitchViewModel.ViewState.OpenPermissionSetting -> {
            onOpenSettings()
        }
        else -> LOGGER.debug("Types that do not need to be processed")
    }
}

@Preview
@Composable
fun WaWifiSwitchWifiListScreenPreview() {
    // Uses every default argument, so the preview creates its own view model and NavController.
    WaWifiSwitchWifiListScreen()
}
