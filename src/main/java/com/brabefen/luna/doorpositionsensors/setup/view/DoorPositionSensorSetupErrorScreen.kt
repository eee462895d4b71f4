/*
 * Renders an error screen for one of three door position sensor setup failures and puts leaving
 * setup behind a confirmation alert. Each error type selects its own title and content strings,
 * but all three share the same action, which navigates to "REGISTER_DEVICE". The close click and
 * the system back press only set alertState to true. onClose runs only after the user confirms in
 * the alert, which is shown while that flag is true.
 */
package com.brabefen.luna.doorpositionsensors.setup.view

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavController
import androidx.navigation.compose.rememberNavController
import com.brabefen.luna.R
import com.brabefen.luna.doorpositionsensors.model.DoorPositionSensorSetupErrorType
import com.brabefen.luna.ui.common.ErrorScreen
import com.pelnetro.design.composables.alerts.PelneTroAlert

@Composable
fun DoorPositionSensorSetupErrorScreen(
    controller: NavController = rememberNavController(),
    doorPositionSensorSetupErrorType: DoorPositionSensorSetupErrorType,
    onClose: () -> Unit
) {
    // This remembered flag is the single switch for the leave-setup alert. It starts false, so no
    // alert appears when the screen is first shown.
    val alertState = remember { mutableStateOf(false) }

    // The branches differ only in title and content strings. Action text, flags and handlers are
    // identical, so a change to the action route or to the close behaviour must be made in all
    // three.
    when (doorPositionSensorSetupErrorType) {
        DoorPositionSensorSetupErrorType.SETUP_ERROR -> {
            ErrorScreen(
                title = stringResource(id = R.string.nuimo_setup_pairing_error_screen_title),
                content = stringResource(id = R.string.nuimo_setup_pairing_error_screen_content),
                showAction = true,
                showSecondaryAction = false,
                showClose = false,
                onCloseClick = {
                    alertState.value = true
                },
                actionText = stringResource(id = R.string.troubleshooting_error_screen_action_text),
                onActionClick = { controller.navigate("REGISTER_DEVICE") }
            )
        }
        DoorPositionSensorSetupErrorType.NO_DEVICES_FOUND -> {
            ErrorScreen(
                title = stringResource(id = R.string.nuimo_troubleshooting_error_screen_title),
                content = stringResource(id = R.string.nuimo_troubleshooting_error_screen_content),
                showAction = true,
                showSecondaryAction = false,
                showClose = false,
                onCloseClick = {
                    alertState.value = true
                },
                actionText = stringResource(id = R.string.troubleshooting_error_screen_action_text),
                onActionClick = { controller.navigate("REGISTER_DEVICE") }
            )
        }
        DoorPositionSensorSetupErrorType.MULTIPLE_DEVICES_FOUND -> {
            ErrorScreen(
                title = stringResource(id = R.string.nuimo_multiple_devices_error_screen_title),
                content = stringResource(id = R.string.nuimo_multiple_devices_error_screen_content),
                showAction = true,
                showSecondaryAction = false,
                showClose = false,
                onCloseClick = {
                    alertState.value = true
                },
                actionText = stringResource(id = R.string.troubleshooting_error_screen_action_text),
                onActionClick = { controller.navigate("REGISTER_DEVICE") }
            )
        }
    }

    // A back press opens the alert instead of popping the back stack, so leaving always goes
    // through the confirmation and onClose.
    BackHandler {
        alertState.value = true
    }

    // Dismissing resets the flag and keeps the user on the error screen. Confirming resets the
    // flag before calling onClose, so the alert is hidden on the next composition whatever onClose
    // does.
    if (alertState.value) {
        PelneTroAlert(
            title = stringResource(id = R.string.nuimo_setup_alert_title),
            description = stringResource(id = R.string.nuimo_setup_alert_description),
            secondaryText = stringResource(id = R.string.alert_cancel_label),
            primaryText = stringResource(id = R.string.alert_leave_label),
            onDismissRequest = { alertState.value = false },
            onConfirm = {
                alertState.value = false
                onClose()
            }
        )
    }
}
