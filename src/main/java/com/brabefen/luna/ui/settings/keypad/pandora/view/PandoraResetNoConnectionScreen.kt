package com.brabefen.luna.ui.settings.keypad.pandora.view

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.navigation.NavController
import androidx.navigation.compose.rememberNavController
import com.brabefen.luna.R
import com.brabefen.luna.ui.common.ErrorScreen
import com.brabefen.luna.ui.settings.keypad.pandora.model.PandoraResetErrorType

/**
 * # [Composable] PandoraResetNoConnectionScreen
 * This presents information, in the app or in a Dialog, that the user needs to be connected to the keypad, the lock or the network
 * in order to perform the reset
 *
 * @param visible Boolean
 * @param controller NavController
 * @param errorType [PandoraResetErrorType]
 * @param onClose Callback
 */
@Composable
fun PandoraResetNoConnectionScreen(
    visible: Boolean = false,
    controller: NavController = rememberNavController(),
    errorType: PandoraResetErrorType,
    onClose: () -> Unit = ::doNothing
) {
    // put any interactions here to avoid unnecessary re-compositions
    val title: String = stringResource(id = R.string.reset_keypad_error_title)
    // This `when` has no else branch, so a new PandoraResetErrorType value will not compile until
    // it gets a message here.
    val message: String = when (errorType) {
        PandoraResetErrorType.NO_NETWORK_CONNECTION -> {
            stringResource(id = R.string.pandora_reset_error_no_network_connection)
        }
        PandoraResetErrorType.NO_KEYPAD_CONNECTION -> {
            stringResource(id = R.string.pandora_reset_error_no_keypad_connection)
        }
        PandoraResetErrorType.NO_LOCK_CONNECTION -> {
            stringResource(id = R.string.pandora_reset_error_no_lock_connection)
        }
        PandoraResetErrorType.ERROR_GENERIC_CONNECTION -> {
            stringResource(id = R.string.pandora_reset_error_generic)
        }
    }
    // The only action button cancels and pops to device settings. onClose handles dismissal
    // separately, for example a back press.
    val buttonText: String = stringResource(id = R.string.cancel)
    // Keyed on the controller, so a different NavController rebuilds the lambda instead of popping
    // a stale one.
    val onCancel = remember(controller) { {
        controller.popToDeviceSettings()
    } }

    // display the dialog
    ErrorScreen(
        title = title,
        body = message,
        visible = visible,
        primaryButtonText = buttonText,
        onPrimaryButtonClick = onCancel,
        onClose = onClose
    )
}

/**
 * _popToDeviceSettings_
 *
 * Pops the controller back to the device settings screen.
 *
 * @receiver NavController
 */
private fun NavController.popToDeviceSettings() {
    // With inclusive = false, DEVICE_SETTINGS stays on top of the stack. If that route is not on
    // the back stack, nothing is popped.
    popBackStack(route = "DEVICE_SETTINGS", inclusive = false)
}


/**
 * _doNothing_
 *
 * Performs no action.
 */
private fun doNothing() {
    // do nothing
}
