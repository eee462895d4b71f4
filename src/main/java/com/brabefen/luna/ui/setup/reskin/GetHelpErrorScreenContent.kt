/*
 * Renders the scan-failure error screen that also offers a help option. Each of its three actions
 * goes a different way: manual entry sets a MutableState flag shared with the caller, the help
 * button sends RequestGetHelp through onEvent, and the close button navigates up on the
 * controller.
 */
package com.brabefen.luna.ui.setup.reskin

import androidx.compose.animation.AnimatedVisibilityScope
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

/**
 * The caller owns the state flag, and this class only ever writes true to it.
 */
class GetHelpErrorScreenContent(
    private val controller: NavHostController,
    private val onEvent: (SerialNumberCollectorNavigation.BarcodeScreenEvent) -> Unit,
    private val state: MutableState<Boolean>
) {

    @Composable
    fun AnimatedVisibilityScope.showErrorWithHelp(entry: NavBackStackEntry) {
        // Both the primary and the secondary buttons are shown here, unlike the variant without
        // help, which shows only the primary one.
        ErrorScreen(
            Modifier.systemBarsPadding(),
            title = stringResource(R.string.couldnt_scan_qr_code_header),
            message = stringResource(
                R.string.couldnt_scan_qr_code_message_with_help
            ),
            primaryButtonText = stringResource(R.string.couldnt_scan_enter_manually_button),
            onPrimaryButtonClick = {
                state.value = true
            },
            showPrimaryButton = true,
            showSecondaryButton = true,
            secondaryButtonText = stringResource(R.string.geo_likely_not_compatible_into_help_scan_again_button_text),
            showCloseButton = true,
            onDismiss = {
                controller.navigateUp()
            },
            onSecondaryButtonClick = {
                onEvent(SerialNumberCollectorNavigation.BarcodeScreenEvent.RequestGetHelp)
            }
        )
        // Back presses are ignored on this screen.
        BackHandler {}
    }
}
