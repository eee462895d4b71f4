/*
 * Shows the calibration-failed error screen. Its primary button navigates to the CALIBRATION
 * route, and its secondary button raises a confirmation alert. The alert's title and message
 * depend on canCalibrate: a try-again text when true and the calibration-required text otherwise.
 * Confirming hides the alert and calls onClose, cancelling only hides it, and a system back press
 * raises the same alert instead of popping the screen.
 */
package com.brabefen.luna.doorpositionsensors.calibration.view

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController

import com.brabefen.luna.R
import com.brabefen.luna.ui.common.ErrorScreen
import com.pelnetro.design.composables.alerts.PelneTroAlert

@Composable
internal fun DoorPositionSensorCalibrationErrorScreen(
        controller: NavHostController = rememberNavController(),
        onClose: () -> Unit,
        canCalibrate: Boolean
) {
    // Set by the secondary button and by the back handler, and cleared by both alert callbacks; it
    // starts false.
    var showAlert by remember { mutableStateOf(false) }

    ErrorScreen(
            title = stringResource(id = R.string.txt_ids_calibration_failed),
            description = stringResource(R.string.txt_ids_calibration_failed_description),
            isLoading = false,
            onSecondaryButtonClick = { showAlert = true },
            onPrimaryButtonClick = { controller.navigate("CALIBRATION") },
    )

    // Recomposing with showAlert false removes the alert, so each alert callback resets the flag
    // before doing anything else.
    if (showAlert) {
        PelneTroAlert(
                title =
                        stringResource(
                                id =
                                        if (canCalibrate) R.string.txt_ids_alert_try_again
                                        else R.string.info_title_3pt5_string_refresh
                        ),
                message =
                        stringResource(
                                id =
                                        if (canCalibrate) R.string.txt_ids_calibration_failed_alert_message
                                        else R.string.txt_ids_calibration_required_alert_message
                        ),
                confirmText = stringResource(id = R.string.actionGenericOk),
                dismissText = stringResource(id = R.string.actionGenericCancel),
                onDismissRequest = { showAlert = false },
                onConfirmClick = {
                    showAlert = false
                    onClose()
                }
        )
    }

    // Back opens the confirmation rather than leaving, so within this screen onClose is reached
    // only through the alert's OK.
    BackHandler(onBack = { showAlert = true })
}
