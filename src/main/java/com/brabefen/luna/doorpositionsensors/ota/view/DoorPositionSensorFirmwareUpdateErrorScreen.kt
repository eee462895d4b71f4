package com.brabefen.luna.doorpositionsensors.ota.view

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavController
import androidx.navigation.compose.rememberNavController

import com.brabefen.luna.R
import com.brabefen.luna.ui.common.ErrorScreen

/**
 * The screen will be shown when there is an error in the process of firmware update or check for new version.
 * This screen supports two types of errors: CHECK_FAILED and UPDATE_FAILED
 * The screen shows the error message with the action that user can take.
 * The user can exit the flow by tapping on "Update Later" button.
 *
 * @param controller must be provided when using navigation by an external controller
 * @param errorType the error type that shows on the screen
 * @param firmwareVersion firmware version of type [String] that will be added to the Route argument & used in Navigation
 * @param onUpdateLater on "Update Later" callback
 */
@Composable
internal fun DoorPositionSensorFirmwareUpdateErrorScreen(
    controller: NavController = rememberNavController(),
    errorType: DoorPositionSensorFirmwareUpdateErrorType,
    firmwareVersion: String,
    onUpdateLater: () -> Unit
) {
    // Exit goes to onUpdateLater in both branches, and this screen navigates only to retry.
    when (errorType) {
        // Try Again restarts the whole check through the CHECK route, and firmwareVersion is
        // ignored here.
        DoorPositionSensorFirmwareUpdateErrorType.CHECK_FAILED -> {
            // Back and close are hidden and system back is swallowed below, so these two buttons
            // are the only way to leave this screen.
            ErrorScreen(
                title = stringResource(id = R.string.updates_check_error),
                description = stringResource(id = R.string.updates_check_failed_message),
                showBackButton = false,
                showCloseButton = false,
                showButtons = true,
                showSecondaryButton = true,
                isLoading = false,
                secondaryButtonText = stringResource(id = R.string.update_later_button),
                primaryButtonText = stringResource(id = R.string.try_again_button),
                onPrimaryAction = {
                    controller.navigate("CHECK")
                },
                onSecondaryButtonClick = {
                    onUpdateLater.invoke()
                }
            )
        }

        // Try Again goes straight back to the update with the same firmwareVersion and skips a new
        // check, so for this type the route must carry the real version.
        DoorPositionSensorFirmwareUpdateErrorType.UPDATE_FAILED -> {
            ErrorScreen(
                title = stringResource(id = R.string.update_failed),
                description = stringResource(id = R.string.door_position_sensor_update_failed_message),
                showBackButton = false,
                showCloseButton = false,
                showButtons = true,
                showSecondaryButton = true,
                isLoading = false,
                secondaryButtonText = stringResource(id = R.string.update_later_button),
                primaryButtonText = stringResource(id = R.string.try_again_button),
                onPrimaryAction = {
                    controller.navigate("UPDATE/${firmwareVersion}")
                },
                onSecondaryButtonClick = {
                    onUpdateLater.invoke()
                }
            )
        }
    }

    // Swallow back presses on the error screen
    BackHandler(onBack = {})
}
