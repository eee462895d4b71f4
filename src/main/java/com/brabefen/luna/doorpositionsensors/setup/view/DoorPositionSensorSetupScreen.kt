/*
 * Shows a progress screen while the setup view model works, and turns its view state into
 * navigation. The composable collects uiState. An effect keyed on viewState navigates to a success
 * route carrying the sensor id and serial number, or to an error route, and does nothing on Init.
 * Back presses are consumed.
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
import com.brabefen.luna.doorpositionsensors.setup.viewmodel.DoorPositionSensorSetupViewModel
import com.brabefen.luna.ui.common.ProgressScreen

@Composable
fun DoorPositionSensorSetupScreen(
    controller: NavController = rememberNavController(),
    setupViewModel: DoorPositionSensorSetupViewModel
) {
    val uiState = setupViewModel.uiState.collectAsState()

    // Navigate to the next screen as we get the data from the viewModel
    LaunchedEffect(uiState.value.viewState) {
        // The effect is keyed on viewState alone, so a later change to productImageUrl recomposes
        // the screen without navigating again.
        when (val viewState = uiState.value.viewState) {
            is DoorPositionSensorSetupViewModel.ViewState.Success -> {
                // For example, id "12" and serial "AB" give the route "SETUP_SUCCESS/12/AB".
                controller.navigate(route = "SETUP_SUCCESS/${viewState.doorPositionSensorId}/${viewState.doorPositionSensorSerialNumber}")
            }

            is DoorPositionSensorSetupViewModel.ViewState.Error -> {

                controller.navigate(
                    route = "SETUP_ERROR"
                )
            }

            is DoorPositionSensorSetupViewModel.ViewState.Init -> Unit // Do nothing
        }
    }

    BackHandler(enabled = true) {
        // Ignore back button
    }

    // productImageUrl may be null and is passed unchanged to ProgressScreen.
    SetupProgressScreen(uiState.value.productImageUrl)
}

@Composable
fun SetupProgressScreen(productImageUrl: String?) {
    ProgressScreen(
        stringResource(R.string.setting_up_dps_title),
        stringResource(R.string.setting_up_dps_body),
        imageUrl = productImageUrl
    )
}
