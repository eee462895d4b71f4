/*
 * Drives the door position sensor calibration flow from the view model's UI state. It shows the
 * open-position step for PrepareForOpen or CalibratingForOpen and the close-position step for
 * PrepareForClose or CalibratingForClose. While either Calibrating state holds, a spinner is laid
 * over the step. Success and Error view states navigate the controller to the "SUCCESS" and
 * "ERROR" routes. The secondary button on either step raises a confirmation alert kept in local
 * remembered state, and confirming it calls onClose.
 */
package com.brabefen.luna.doorpositionsensors.calibration.view

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import com.brabefen.luna.R
import com.brabefen.luna.doorpositionsensors.calibration.viewmodel.DoorPositionSensorCalibrationViewModel
import com.brabefen.luna.ui.common.DynamicButtonInformationScreen
import com.pelnetro.design.composables.PelneTroProgressSpinnerModal
import com.pelnetro.design.composables.alerts.PelneTroAlert

/**
 * Unless the caller passes its own controller, the SUCCESS and ERROR routes are navigated on a
 * controller remembered here rather than the caller's.
 */
@Composable
fun DoorPositionSensorCalibrationScreen(
    controller: NavHostController = rememberNavController(),
    calibrationViewModel: DoorPositionSensorCalibrationViewModel,
    onClose:() -> Unit,
    isClose: Boolean
) {
    // Each new uiState emission recomposes this screen, and every check below reads the current
    // value through unwrapUiState.
    val state = calibrationViewModel.uiState.collectAsState()
    // Remembered so the alert's visibility survives recomposition. Only the secondary buttons set
    // it, and either alert action clears it.
    val showDeviceRebootAlertState = remember { mutableStateOf(false) }
    val showDeviceRebootAlert = showDeviceRebootAlertState.value

    // Keyed on viewState, so navigation runs once per change of state, not on every recomposition.
    // A repeated equal Success value does not navigate twice.
    LaunchedEffect(unwrapUiState(state).viewState) {
        when (unwrapUiState(state).viewState) {
            is DoorPositionSensorCalibrationViewModel.ViewState.Success -> {
                controller.navigate("SUCCESS")
            }
            is DoorPositionSensorCalibrationViewModel.ViewState.Error -> {
                controller.navigate("ERROR")
            }
            else -> Unit
        }
    }

    // The Calibrating states keep the matching step on screen, so the spinner below draws over it
    // instead of over an empty screen.
    if (
        unwrapUiState(state).viewState == DoorPositionSensorCalibrationViewModel.ViewState.PrepareForOpen ||
        unwrapUiState(state).viewState == DoorPositionSensorCalibrationViewModel.ViewState.CalibratingForOpen
    ) {
        // Door Open Position Sensor Calibration Screens
        CalibrationInfoScreen(
            content = {
                DoorPosSenOpenIllustration(it)
            },
            title = stringResource(id = R.string.calibrate_open_label),
            onPrimaryClick = {
                calibrationViewModel.calibrateForOpen()
            },
            onSecondaryClick = {
                showDeviceRebootAlertState.value = true
            },
        )
    } else if (
        unwrapUiState(state).viewState == DoorPositionSensorCalibrationViewModel.ViewState.PrepareForClose ||
        unwrapUiState(state).viewState == DoorPositionSensorCalibrationViewModel.ViewState.CalibratingForClose
    ) {
        // Door Close Position Sensor Calibration Screens
        CalibrationInfoScreen(
            content = {
                DoorPosSenClosedIllustration(it)
            },
            title = stringResource(id = R.string.calibrate_close_label),
            onPrimaryClick = {
                calibrationViewModel.calibrateForClose()
            },
            onSecondaryClick = {
                showDeviceRebootAlertState.value = true
            },
        )
    }

    // Composed after the step screen, so it sits on top while calibrateForOpen or
    // calibrateForClose is working.
    if (
        unwrapUiState(state).viewState == DoorPositionSensorCalibrationViewModel.ViewState.CalibratingForOpen ||
        unwrapUiState(state).viewState == DoorPositionSensorCalibrationViewModel.ViewState.CalibratingForClose
    ) {
        //Calibration Processing Screen
        PelneTroProgressSpinnerModal(message = stringResource(id = R.string.calibrating))
    }

    // Both alert buttons hide the alert, but only confirm also calls onClose. The title and
    // message each pick their string by isClose.
    if (showDeviceRebootAlert) {
        PelneTroAlert(
            title = stringResource(id = if (isClose) 2132084745 else R.string.confirm),
            message = stringResource(id = if (isClose) R.string.escape_from_wicket else R.string.warning_device_reboot),
            primaryText = stringResource(id = R.string.action_yes),
            secondaryText = stringResource(id = R.string.action_no),
            onConfirm = { showDeviceRebootAlertState.value = false; onClose() },
            onDismiss = { showDeviceRebootAlertState.value = false }
        )
    }
    // Swallow system back presses on this screen
    BackHandler { }
}

/**
 * Wraps DynamicButtonInformationScreen with the fixed heading and manual label, and passes the
 * title and both clicks through.
 */
@Composable
fun CalibrationInfoScreen(
    content: @Composable (Modifier) -> Unit,
    title: String,
    onPrimaryClick: () -> Unit,
    onSecondaryClick: () -> Unit
) {

    // The caller's title goes in as infoMessage, not as the screen title. Content is invoked with
    // a plain Modifier.
    DynamicButtonInformationScreen(
        title = stringResource(id = R.string.calibrate_door_position),
        content = { content(Modifier) },
        infoMessage = title,
        showSecondaryButton = true,
        primaryButtonText = stringResource(id = R.string.txt_common_calibrate),
        onPrimaryButtonClick = onPrimaryClick,
        secondaryButtonText = stringResource(id = R.string.mobile_app_manual_label),
        onSecondaryButtonClick = onSecondaryClick
    )

}

/**
 * Reading value during composition subscribes the calling composable to later changes of the
 * state.
 */
fun unwrapUiState(state: State<DoorPositionSensorCalibrationViewModel.UiState>):DoorPositionSensorCalibrationViewModel.UiState = state.value
