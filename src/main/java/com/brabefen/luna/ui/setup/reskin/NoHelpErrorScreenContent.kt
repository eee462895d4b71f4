/*
 * Renders the scan-failure error screen with no help option, so it offers only manual entry and
 * close. Manual entry sets the caller's shared MutableState flag to true, and close navigates up
 * on the controller.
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
 * There is no onEvent callback because no action on this screen sends a barcode event.
 */
class NoHelpErrorScreenContent(
    private val controller: NavHostController,
    private val state: MutableState<Boolean>
) {

    @Composable
    fun AnimatedVisibilityScope.showErrorWithoutHelp(entry: NavBackStackEntry) {
        // No secondary button is requested, so only the manual-entry button and the close control
        // are available, and the message resource differs from the one in the help variant.
        ErrorScreen(
            Modifier.systemBarsPadding(),
            title = stringResource(R.string.couldnt_scan_qr_code_header),
            message = stringResource(
                R.string.couldnt_scan_qr_code_message
            ),
            primaryButtonText = stringResource(R.string.couldnt_scan_enter_manually_button),
            onPrimaryButtonClick = {
                state.value = true
            },
            showPrimaryButton = true,
            showCloseButton = true,
            onDismiss = {
                controller.navigateUp()
            }
        )
        // Back presses are ignored on this screen.
        BackHandler {}
    }
}
