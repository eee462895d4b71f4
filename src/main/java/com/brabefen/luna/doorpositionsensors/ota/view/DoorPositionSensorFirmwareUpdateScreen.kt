/*
 * Shows a determinate progress screen while a door position sensor firmware update runs, and
 * navigates away once the view model reports an outcome. The screen collects the view model's UI
 * state, keeps the display on, and swallows back presses, so the user can only leave through the
 * success or error route.
 */
package com.brabefen.luna.doorpositionsensors.ota.view

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavController
import androidx.navigation.compose.rememberNavController
import com.brabefen.luna.R
import com.brabefen.luna.doorpositionsensors.ota.viewmodel.DoorPositionSensorFirmwareUpdateViewModel
import com.brabefen.luna.ui.common.ProgressBarScreen
import com.brabefen.luna.utils.KeepScreenOn

@Composable
fun DoorPositionSensorFirmwareUpdateScreen(
    controller: NavController = rememberNavController(),
    firmwareUpdateViewModel: DoorPositionSensorFirmwareUpdateViewModel
) {
    val uiState = firmwareUpdateViewModel.uiState.collectAsState()
    KeepScreenOn()
    // Keyed on viewState alone, so progress ticks recompose the screen without restarting this
    // effect, and navigation fires only when the view state changes.
    LaunchedEffect(uiState.value.viewState) {
        when(uiState.value.viewState) {
            is DoorPositionSensorFirmwareUpdateViewModel.ViewState.Success -> {
                controller.navigate("SUCCESS")
            }
            is DoorPositionSensorFirmwareUpdateViewModel.ViewState.Error -> {
                // The error route carries the UPDATE_FAILED value and the current firmwareVersion
                // as path segments.
                controller.navigate("ERROR/${DoorPositionSensorFirmwareUpdateErrorType.UPDATE_FAILED.value}/${uiState.value.firmwareVersion}")
            }
            else -> { }
        }
    }
    // Redrawn on each new progress value from uiState.
    ProgressContent(productImageUrl = uiState.value.productImageUrl, progress = uiState.value.progress)
    BackHandler(enabled = true) { /* Explicitly ignore back */ }
}

@Composable
private fun ProgressContent(productImageUrl: String, progress: Float) {
    ProgressBarScreen(
        title = stringResource(id = R.string.do_not_disconnect_title),
        subtitle = stringResource(id = R.string.do_not_disconnect_message),
        progressMessage = stringResource(id = R.string.do_not_disconnect_percentage),
        imageUrl = productImageUrl,
        progress = progress,
        isIndeterminate = false,
    )
}
