/*
 * Shows a progress screen with the product image while a door position sensor reset runs, then
 * navigates to a result destination once the view model reports an outcome. The screen collects
 * the view model's uiState. A LaunchedEffect keyed on the view state calls navigate with
 * "SUCCESS", "NO_CONNECTION" or "ERROR" when the state becomes the matching type. System back is
 * consumed and does nothing.
 */
package com.brabefen.luna.doorpositionsensors.reset.view

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import com.brabefen.luna.R
import com.brabefen.luna.doorpositionsensors.reset.viewmodel.DoorPositionSensorResetViewModel
import com.brabefen.luna.ui.common.ProgressScreen

@Composable
fun DoorPositionSensorResetScreen(
    controller: NavHostController = rememberNavController(),
    resetViewModel: DoorPositionSensorResetViewModel,
) {
    val state by resetViewModel.uiState.collectAsState()
    val stateView = state.viewState
    // Keying on the view state restarts the effect only when that value changes, so a change to
    // productImageUrl alone does not navigate again.
    LaunchedEffect(key1 = stateView) {
        // Any other view state, such as the in-progress one, leaves the progress screen in place.
        when (state.viewState) {
            is com.brabefen.luna.doorpositionsensors.reset.viewmodel.DoorPositionSensorResetViewModel.ViewState.Success -> controller.navigate(
                "SUCCESS"
            )
            is com.brabefen.luna.doorpositionsensors.reset.viewmodel.DoorPositionSensorResetViewModel.ViewState.NoConnection -> controller.navigate(
                "NO_CONNECTION"
            )
            is com.brabefen.luna.doorpositionsensors.reset.viewmodel.DoorPositionSensorResetViewModel.ViewState.Error -> controller.navigate(
                "ERROR"
            )
            else -> {}
        }
    }
    ProductImageProgress(state.productImageUrl)
    // The empty handler intercepts system back, so it cannot pop this destination while the reset
    // runs.
    BackHandler(onBack = {})
}

@Composable
fun ProductImageProgress(productImageUrl: String) {
    ProgressScreen(
        title = stringResource(id = R.string.dps_title),
        message = stringResource(id = R.string.dps_reset_progress_message),
        productImageUrl = productImageUrl
    )
}
