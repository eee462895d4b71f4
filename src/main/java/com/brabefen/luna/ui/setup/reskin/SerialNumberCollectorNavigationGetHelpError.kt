/*
 * Shows the error screen for a serial number that did not match the device, with three ways out.
 * The primary button sets the shared quit-dialog flag, the secondary button pops back to the
 * previous destination, and the tertiary button emits a get-help event. The quit-dialog flag is a
 * MutableState owned by the caller, so setting it here changes state that is observed outside this
 * screen.
 */
package com.brabefen.luna.ui.setup.reskin

import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.brabefen.luna.R
import com.brabefen.luna.alarms.deviceSettings.BackHandler
import com.brabefen.luna.ui.common.ErrorScreen

class SerialNumberCollectorNavigationGetHelpError(
    private val controller: NavHostController,
    private val onEvent: (SerialNumberCollectorNavigation.ManualEntryScreenEvent) -> Unit,
    private val quitDialogShown: MutableState<Boolean>

    ) {

    @Composable
    operator fun invoke(
        animatedVisibilityScope: androidx.compose.animation.AnimatedVisibilityScope,
        entry: NavBackStackEntry
    ) {
        ErrorScreen(
            modifier = Modifier.systemBarsPadding(),
            title = stringResource(R.string.enter_serial_modal_validation_did_not_match_device_title),
            message = stringResource(R.string.enter_serial_modal_validation_did_not_match_device_message),
            showSecondaryButton = true,
            secondaryButtonText = stringResource(R.string.enter_serial_modal_validation_did_not_match_device_secondary_button_title),
            tertiaryButtonText = stringResource(R.string.modal_dismiss_title),
            showCloseButton = true,
            showBackButton = false,
            isLoading = false,
            showTertiaryButton = true,
            onPrimaryButtonClicked = { SerialNumberCollectorNavigation.setQuitDialogShown(quitDialogShown, true) },
            onSecondaryButtonClicked = { controller.navigateUp() },
            onTertiaryButton = { onEvent(SerialNumberCollectorNavigation.ManualEntryScreenEvent.RequestGetHelp) }
        )

        // Back presses are ignored on this screen
        BackHandler {}
    }
}
