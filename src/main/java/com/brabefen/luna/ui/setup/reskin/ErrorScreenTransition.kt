/*
 * Shows a fixed offline serial-number error screen in a navigation destination and routes its
 * controls. The primary button sets a caller-owned quit-dialog flag through
 * SerialNumberCollectorNavigation, and the top back button pops the nav stack. System back presses
 * are consumed, so only the on-screen controls leave the screen.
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
 * Holds the nav controller and the dialog flag it was given; the flag is shared with whoever
 * created this object, so writes made here are visible to them.
 */
class ErrorScreenTransition(
    private val navController: NavHostController,
    private val quitDialogState: MutableState<Boolean>
) {
    @Composable
    fun ComposeContent(
        animatedVisibility: AnimatedVisibilityScope,
        navBackStackEntry: NavBackStackEntry
    ) {
        ErrorScreen(
            modifier = Modifier.systemBarsPadding(),
            errorTitle = stringResource(R.string.error_validating_serial_number_generic_title),
            message = stringResource(R.string.error_validating_serial_number_offline_desc),
            showPrimaryButton = true,
            primaryButtonText = stringResource(R.string.refresh),
            onPrimaryButtonClick = { showBottomSheet(quitDialogState) },
            showBackButton = true,
            onBackClick = { navigateUp(navController) }
        )
        // Swallow system back presses on this screen
        BackHandler {
            noOp()
        }
    }

    private fun showBottomSheet(isVisible: MutableState<Boolean>) {
        SerialNumberCollectorNavigation.setQuitDialogShown(isVisible = isVisible, shown = true)
    }

    /**
     * navigateUp returns a Boolean that is ignored, so nothing else happens when there is no
     * destination to pop.
     */
    private fun navigateUp(navController: NavHostController) {
        navController.navigateUp()
    }

    private fun noOp() {}
}
