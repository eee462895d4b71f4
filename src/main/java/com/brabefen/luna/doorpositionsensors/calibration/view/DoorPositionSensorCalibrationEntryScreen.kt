/*
 * Shows the calibration intro screen with the product image from the view model and a start
 * button. Pressing start calls onClose right away when allowClose is true. Otherwise it raises a
 * confirmation alert, where OK hides the alert and closes, while Cancel or a dismissal only hides
 * it. Whether the alert shows is kept in remembered local state, and system back presses are
 * consumed so the screen cannot be left that way.
 */
package com.brabefen.luna.doorpositionsensors.calibration.view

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
internal fun DoorPositionSensorCalibrationEntryScreen(
        controller: NavHostController = rememberNavController(),
        doorPositionSensorViewModel: DoorPositionSensorViewModel,
        onClose: () -> Unit,
        allowClose: Boolean
) {
        // Collected as Compose state so the intro screen recomposes whenever the view model
        // publishes a new image URL, which may be null.
        val productImageUrl by doorPositionSensorViewModel.productImageUrl.collectAsState()
                // Remembered across recompositions; it becomes true only when start is pressed
                // while allowClose is false.
                var showAlert by remember { mutableStateOf(false) }

        DoorPositionSensorCalibrationIntroScreen(
                productImageUrl,
                onNavigate = { controller.navigate("CALIBRATION") },
                onCalibrate = {
                    if (allowClose) {
                        onClose()
                    } else {
                        // Closing is not allowed outright here, so the user must confirm through
                        // the alert below.
                        showAlert = true
                    }
                },
        )

    if (showAlert) {
        PelneTroAlert(
            title = stringResource(R.string.info_title_3pt5_string_refresh),
            message = stringResource(R.string.txt_ids_calibration_required_alert_message),
            confirmText = stringResource(R.string.actionGenericOk),
            dismissText = stringResource(R.string.actionGenericCancel),
            onDismissRequest = { showAlert = false },
            onConfirmClick = {
                showAlert = false
                onClose()
            },
        )
    }

    // While this composable is in composition, the empty handler takes back events before the
    // navigation host can pop the screen.
    BackHandler {
        // ignore all back navigation
    }
}

/**
 * Maps the calibrate title, message and start label onto the shared single-button layout, whose
 * primary button runs onCalibrate.
 */
@Composable
private fun DoorPositionSensorCalibrationIntroScreen(
        productImageUrl: String?,
        onNavigate: () -> Unit,
        onCalibrate: () -> Unit
) {
    SingleButtonInformationScreen(
            title = stringResource(R.string.txt_common_calibrate),
            infoMessage = stringResource(R.string.txt_ids_calibration_before_start),
            primaryButtonText = stringResource(id = R.string.txt_common_start),
            onPrimaryButtonClick = onCalibrate,
            productImageUrl = productImageUrl
    )
}
