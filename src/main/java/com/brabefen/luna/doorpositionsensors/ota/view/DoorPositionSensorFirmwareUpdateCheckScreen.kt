package com.brabefen.luna.doorpositionsensors.ota.view

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavController
import androidx.navigation.compose.rememberNavController

import com.brabefen.luna.R
import com.brabefen.luna.doorpositionsensors.ota.viewmodel.DoorPositionSensorFirmwareUpdateCheckViewModel
import com.brabefen.luna.ui.common.ProgressScreen

/**
 * The screen will be shown while the system is checking for a firmware update.
 * If the update is available, the flow will navigate to Update Screen.
 * If the device is up-to-date, the flow navigates to Success Screen.
 * If the check failed, the flow navigates to Error Screen.
 *
 * @param controller must be provided when using navigation by an external controller
 * @param firmwareUpdateCheckViewModel viewModel to handle the check
 */
@Composable
internal fun DoorPositionSensorFirmwareUpdateCheckScreen(
    controller: NavController = rememberNavController(),
    firmwareUpdateCheckViewModel: DoorPositionSensorFirmwareUpdateCheckViewModel
) {
    val uiState by firmwareUpdateCheckViewModel.uiState.collectAsState()

    // Keyed on viewState, so navigation fires once per state change rather than on every
    // recomposition, and an equal state emitted again does not navigate twice.
    LaunchedEffect(uiState.viewState) {
        when (val viewState = uiState.viewState) {
            is DoorPositionSensorFirmwareUpdateCheckViewModel.ViewState.Init -> {
                // do nothing when not started yet
            }

            is DoorPositionSensorFirmwareUpdateCheckViewModel.ViewState.Available -> {
                // The version travels as a route path segment, so the update screen reads it from
                // its route arguments.
                controller.navigate("UPDATE/${viewState.firmwareVersion}")
            }

            is DoorPositionSensorFirmwareUpdateCheckViewModel.ViewState.NotAvailable -> {
                controller.navigate("SUCCESS")
            }

            is DoorPositionSensorFirmwareUpdateCheckViewModel.ViewState.Error -> {
                // The error route always ends with a version segment, and for CHECK_FAILED the
                // error screen never reads it.
                controller.navigate("ERROR/${DoorPositionSensorFirmwareUpdateErrorType.CHECK_FAILED.value}/0.0")
            }
        }
    }

    // The progress view stays up in every state, including while a navigation is under way.
    ProductImageProgress(uiState.productImageUrl)
    // Swallow back presses while the check is running
    BackHandler(onBack = {})
}

@Composable
private fun ProductImageProgress(productImageUrl: String) {
    ProgressScreen(
        title = stringResource(id = R.string.checking_updates),
        description = stringResource(id = R.string.updates_checking),
        productImageUrl = productImageUrl
    )
}
