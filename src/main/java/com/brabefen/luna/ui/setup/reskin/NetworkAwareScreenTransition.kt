/*
 * Picks one of two serial-number validation error screens by checking network connectivity, and
 * turns their button presses into navigation, a caller-owned sheet flag, or delayed events for the
 * manual entry screen. Connectivity is read during composition, so the choice changes only when
 * this composable recomposes. Events go through
 * SerialNumberCollectorNavigation.postManualEntryEventDelayed rather than through a direct call to
 * onEvent.
 */
package com.brabefen.luna.ui.setup.reskin

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.brabefen.luna.Luna
import com.brabefen.luna.utils.isNetworkConnected

class NetworkAwareScreenTransition(
    private val navController: NavHostController,
    private val onEvent: (SerialNumberCollectorNavigation.ManualEntryScreenEvent) -> Unit,
    private val allowRetry: Boolean,
    private val sheetState: MutableState<Boolean>
) {

    @Composable
    fun ComposeContent(
        animatedVisibility: AnimatedVisibilityScope,
        navBackStackEntry: NavBackStackEntry
    ) {
        if (Luna.getApp().isNetworkConnected()) {
            // The enter-manually button appears only when allowRetry is true; both it and the
            // offline continue button set the same sheetState flag to shown.
            ErrorValidatingSerialNumberScreen(
                modifier = Modifier.systemBarsPadding(),
                onDismissClicked = { navigateBack(navController) },
                onGetHelpClicked = { onRequestDeviceSelector(navController, onEvent) },
                onScanAgain = { onHelpFindSerialNumber(onEvent) },
                onEnterManually = { showHelpSheet(sheetState) },
                hasEnterSerialNumberManuallyButton = allowRetry
            )
        } else {
            ErrorValidatingSerialNumberScreenNoNetwork(
                modifier = Modifier.systemBarsPadding(),
                onQuit = { navigateBackOffline(navController) },
                onContinueClicked = { showBottomSheet(sheetState) }
            )
        }
    }

    private fun navigateBack(navController: NavHostController) {
        SerialNumberCollectorNavigation.popBackToManualEntry(navController)
    }

    /**
     * Same as navigateBack, so the offline quit button and the online dismiss button both return
     * to manual entry.
     */
    private fun navigateBackOffline(navController: NavHostController) {
        SerialNumberCollectorNavigation.popBackToManualEntry(navController)
    }

    private fun showBottomSheet(isVisible: MutableState<Boolean>) {
        SerialNumberCollectorNavigation.setQuitDialogShown(isVisible = isVisible, shown = true)
    }

    private fun showHelpSheet(isVisible: MutableState<Boolean>) {
        SerialNumberCollectorNavigation.setQuitDialogShown(isVisible = isVisible, shown = true)
    }

    private fun onHelpFindSerialNumber(onEvent: (SerialNumberCollectorNavigation.ManualEntryScreenEvent) -> Unit) {
        SerialNumberCollectorNavigation.postManualEntryEventDelayed(
            onEvent,
            SerialNumberCollectorNavigation.ManualEntryScreenEvent.HelpFindSerialNumber
        )
    }

    /**
     * Pops the stack back to manual entry before it posts RequestDeviceSelector through the
     * delayed helper; the scan-again path posts HelpFindSerialNumber the same way but does not
     * pop.
     */
    private fun onRequestDeviceSelector(
        navController: NavHostController,
        onEvent: (SerialNumberCollectorNavigation.ManualEntryScreenEvent) -> Unit
    ) {
        SerialNumberCollectorNavigation.popBackToManualEntry(navController)
        SerialNumberCollectorNavigation.postManualEntryEventDelayed(
            onEvent,
            SerialNumberCollectorNavigation.ManualEntryScreenEvent.RequestDeviceSelector
        )
    }

}
