/*
 * Shows a scanning progress screen for a door position sensor and, once the view model's state
 * leaves Scanning, navigates to the next setup route. The composable collects the view model's
 * uiState. A LaunchedEffect keyed on viewState picks the route, while ProductImageProgress draws
 * the progress UI with the state's product image URL. Back presses are consumed, so the system
 * back gesture cannot leave the scan.
 */
package com.brabefen.luna.doorpositionsensors.setup.view

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavController
import androidx.navigation.compose.rememberNavController
import com.brabefen.luna.R
import com.brabefen.luna.doorpositionsensors.setup.viewmodel.DoorPositionSensorScanViewModel
import com.brabefen.luna.ui.common.DeviceItem
import com.brabefen.luna.ui.common.ProgressScreen

@Composable
fun DoorPositionSensorScanScreen(
    controller: NavController = rememberNavController(),
    scanViewModel: DoorPositionSensorScanViewModel,
    deviceId: String?,
    availableDevices: List<DeviceItem>
) {
    val state = scanViewModel.uiState.collectAsState()

    // The effect restarts only when viewState changes, so each transition navigates once rather
    // than on every recomposition caused by other state fields.
    LaunchedEffect(state.value.viewState) {
        when (state.value.viewState) {
            is DoorPositionSensorScanViewModel.ViewState.Scanning -> {}
            is DoorPositionSensorScanViewModel.ViewState.Success -> {
                // Route choice on Success: a non-blank deviceId wins, then a single available
                // device; zero or several devices go to the chooser. E.g. deviceId null and one
                // device gives "SETUP_DEVICE/<its
                // id>?door_position_sensor_serial_number=<serial>".
                if (!deviceId.isNullOrBlank()) {
                    controller.navigate("SETUP_DEVICE/" + deviceId + "?door_position_sensor_serial_number=" + state.value.doorPositionSensorSerialNumber)
                } else if (availableDevices.size == 1) {
                    controller.navigate("SETUP_DEVICE/" + availableDevices.first().id + "?door_position_sensor_serial_number=" + state.value.doorPositionSensorSerialNumber)
                } else {
                    controller.navigate("CHOOSE_DEVICE?door_position_sensor_serial_number=" + state.value.doorPositionSensorSerialNumber)
                }
            }
            is DoorPositionSensorScanViewModel.ViewState.NoDevicesFound -> {
                controller.navigate("NO_DEVICES_FOUND")
            }
            is DoorPositionSensorScanViewModel.ViewState.MultipleDevicesFound -> {
                controller.navigate("MULTIPLE_DEVICES_FOUND")
            }
        }
    }

    ProductImageProgress(state.value.productImageUrl)

    // The empty handler consumes back presses for as long as this screen is composed.
    BackHandler {
        /* Do Nothing */
    }
}

/**
 * Shows the scanning title and message from string resources, passing through the image URL, which
 * may be null.
 */
@Composable
fun ProductImageProgress(
    productImageUrl: String?
) {
    ProgressScreen(
        title = stringResource(id = R.string.nuimo_setup_scanning_screen_title),
        message = stringResource(id = R.string.nuimo_setup_scanning_screen_content),
        productImageUrl = productImageUrl
    )
}
