/*
 * Shows the screen for a finished door position sensor calibration, with the product image taken
 * from the shared view model. The close icon closes the flow directly when `confirmed` is true;
 * otherwise it first asks for confirmation through an alert. The public composable owns the
 * alert's visibility flag and passes its click lambdas to a private content composable, which
 * picks the button label.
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
import com.brabefen.luna.R
import com.brabefen.luna.doorpositionsensors.common.viewmodel.DoorPositionSensorViewModel
import com.brabefen.luna.ui.common.SingleButtonInformationScreen
import com.pelnetro.design.composables.alerts.PelneTroAlert

@Composable
internal fun DoorPositionSensorCalibrationSuccessScreen(
    doorPositionSensorViewModel: DoorPositionSensorViewModel,
    onContinue: () -> Unit,
    onClose: () -> Unit,
    confirmed: Boolean
) {
    // collectAsState recomposes the screen each time the view model's image URL flow emits a new
    // value.
    val productImageUrl by doorPositionSensorViewModel.productImageUrl.collectAsState()

    // Kept across recompositions; only the close-icon path sets it to true.
    var showSuccessAlert by remember { mutableStateOf(false) }

    DoorPositionSensorSuccessContent(
        imageUrl = productImageUrl,
        onContinue = onContinue,
        onButtonClick = remember(confirmed, onClose) { { if (confirmed) onClose() else showSuccessAlert = true } },
        confirmed = confirmed
    )

    if (showSuccessAlert) {
        // Both dismissing and confirming hide the alert; only confirming also calls `onClose`.
        PelneTroAlert(
            title = stringResource(R.string.luna_door_position_sensors_calibration_success_alert_title),
            text = stringResource(R.string.luna_door_position_sensors_calibration_success_alert_message),
            dismissButtonText = stringResource(id = R.string.luna_dialog_action_no),
            confirmButtonText = stringResource(id = R.string.luna_dialog_action_yes),
            onDismissRequest = remember { { showSuccessAlert = false } },
            onPrimaryClick = remember(onClose) { { showSuccessAlert = false; onClose() } }
        )
    }

    // Back presses are swallowed on this screen
    BackHandler(onBack = remember { {} })
}

@Composable
private fun DoorPositionSensorSuccessContent(
    imageUrl: String?,
    onContinue: () -> Unit,
    onButtonClick: () -> Unit,
    confirmed: Boolean
) {
    // `confirmed` true gives the yes label and false gives the no label, while the button itself
    // always calls `onContinue`.
    val buttonText = if (confirmed) {
        R.string.luna_generic_yes
    } else {
        R.string.luna_generic_no
    }
    // The close icon runs the confirmation logic from above, and the primary button runs
    // `onContinue`.
    SingleButtonInformationScreen(
        title = stringResource(R.string.cable_calibration_performing),
        infoMessage = stringResource(R.string.cable_calibration_completion_info),
        primaryButtonText = stringResource(id = buttonText),
        showCloseIcon = true,
        onCloseClick = onButtonClick,
        onPrimaryButtonClick = onContinue,
        productImageUrl = imageUrl
    )
}
