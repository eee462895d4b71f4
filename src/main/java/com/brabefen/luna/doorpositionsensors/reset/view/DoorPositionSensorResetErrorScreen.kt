/*
 * Shows one of two error screens for a failed door position sensor reset, chosen by the error type
 * passed in. Both screens offer a retry that navigates the controller to the "RESET" route and a
 * cancel that calls onCancel. They differ only in their title and message text. Close and back
 * buttons are hidden and the system back press is consumed, so those two buttons are the only way
 * off this screen.
 */
package com.brabefen.luna.doorpositionsensors.reset.view

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController

import com.brabefen.luna.R
import com.brabefen.luna.doorpositionsensors.model.DoorPositionSensorResetErrorType
import com.brabefen.luna.ui.common.ErrorScreen

/**
 * When no controller is supplied, a fresh one from rememberNavController is used, and retry
 * navigates that one.
 */
@Composable
fun DoorPositionSensorResetErrorScreen(
    controller: NavHostController = rememberNavController(),
    doorPositionSensorResetErrorType: DoorPositionSensorResetErrorType,
    onCancel: () -> Unit
) {
    // Each error type maps to its own strings; otherwise the two branches pass identical
    // arguments.
    when (doorPositionSensorResetErrorType) {
        DoorPositionSensorResetErrorType.NO_CONNECTION -> {
            // Uses the connection-specific title and message, so the user is told the reset failed
            // for lack of a connection.
            ErrorScreen(
                title = stringResource(R.string.door_position_sensors_resetting_error_no_connection_message_title),
                message = stringResource(R.string.door_position_sensors_resetting_error_no_connection_message),
                showCloseButton = false,
                showBackButton = false,
                showButtons = true,
                primaryButtonText = stringResource(R.string.restart_try_again),
                secondaryButtonText = stringResource(R.string.action_cancel),
                onPrimaryButtonClicked = {
                    controller.navigate("RESET")
                },
                onSecondaryButtonClicked = onCancel
            )
        }
        DoorPositionSensorResetErrorType.ERROR -> {
            // Uses the generic error title with the reset-specific failure message; retry likewise
            // pushes the "RESET" route again.
            ErrorScreen(
                title = stringResource(R.string.error),
                message = stringResource(R.string.door_position_sensors_resetting_error_other_message),
                showCloseButton = false,
                showBackButton = false,
                showButtons = true,
                primaryButtonText = stringResource(R.string.restart_try_again),
                secondaryButtonText = stringResource(R.string.action_cancel),
                onPrimaryButtonClicked = {
                    controller.navigate("RESET")
                },
                onSecondaryButtonClicked = onCancel
            )
        }
    }
    // Back presses are consumed and ignored on this screen
    BackHandler {}
}
