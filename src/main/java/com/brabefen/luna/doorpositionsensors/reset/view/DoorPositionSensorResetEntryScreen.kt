/*
 * Shows the reset introduction screen for a door position sensor, with the product image taken
 * from the view model, and puts a confirmation alert in front of the reset. The screen's primary
 * button only sets a remembered flag. The alert is drawn while that flag is true, and on confirm
 * it clears the flag and navigates the given controller to the "RESET" route. Back, from either
 * the icon or the system, calls onNavigateBack.
 */
package com.brabefen.luna.doorpositionsensors.reset.view

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController

import com.brabefen.luna.R
import com.brabefen.luna.doorpositionsensors.common.viewmodel.DoorPositionSensorViewModel
import com.brabefen.luna.ui.common.SingleButtonInformationScreen
import com.pelnetro.design.composables.alerts.PelneTroAlert

@Composable
fun DoorPositionSensorResetEntryScreen(
    controller: NavHostController = rememberNavController(),
    doorPositionSensorViewModel: DoorPositionSensorViewModel,
    onNavigateBack: () -> Unit
) {
    // Held with remember, so the alert's visibility survives recomposition but is lost once this
    // screen leaves composition.
    var isAlertShown by remember { mutableStateOf(false) }
    // Collected as Compose state, so each new URL emitted by the view model recomposes the screen;
    // a null value is passed on unchanged.
    val productImageUrl by doorPositionSensorViewModel.productImageUrl.collectAsState()
    ProductInformationScreen(
        productImageUrl = productImageUrl,
        onInfo = { isAlertShown = true },
        onBack = onNavigateBack
    )

    // Confirmation dialog shown before navigating to the reset flow
    if (isAlertShown) {
        // Both dismiss and confirm clear the flag, so the alert closes whichever way the user
        // leaves it.
        PelneTroAlert(
            title = stringResource(R.string.door_position_sensors_onboarding_continue),
            message = stringResource(R.string.door_position_sensors_overview_heading_info),
            positiveButtonText = stringResource(R.string.reset),
            secondaryText = stringResource(R.string.action_cancel),
            onDismissRequest = {
                isAlertShown = false
            },
            onPrimaryClick = {
                isAlertShown = false
                controller.navigate("RESET")
            }
        )
    }
    // Sends the system back press to the same callback as the back icon.
    BackHandler {
        onNavigateBack()
    }
}

@Composable
private fun ProductInformationScreen(
    productImageUrl: String?,
    onInfo: () -> Unit,
    onBack: () -> Unit
) {
    // The primary button calls onInfo, which raises the alert instead of starting the reset
    // directly.
    SingleButtonInformationScreen(
        title = stringResource(R.string.door_position_sensors_resetting_info_title),
        infoMessage = stringResource(R.string.door_position_sensors_resetting_info_message),
        primaryButtonText = stringResource(R.string.reset),
        showBackIcon = true,
        onBackClick = onBack,
        onPrimaryButtonClick = onInfo,
        productImageUrl = productImageUrl,
    )
}
