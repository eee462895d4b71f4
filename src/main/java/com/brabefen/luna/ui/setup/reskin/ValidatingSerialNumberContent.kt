/*
 * Chooses between two serial-number validation error screens based on whether the device is online
 * when this composes. When online, the full error screen sends help and rescan requests through
 * onEvent. When offline, a reduced screen offers only quitting or continuing. Both paths share the
 * caller's MutableState flag for manual entry and pop the back stack to leave.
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

class ValidatingSerialNumberContent(
    private val controller: NavHostController,
    private val onEvent: (SerialNumberCollectorNavigation.BarcodeScreenEvent) -> Unit,
    private val enabled: Boolean,
    private val state: MutableState<Boolean>,
) {

    @Composable
    fun AnimatedVisibilityScope.showValidatingSerialNumber(entry: NavBackStackEntry) {
        val context = Luna.getApp()
        // Connectivity is checked each time this composes, and the branch is picked for that
        // moment.
        if (context.isNetworkConnected()) {
            // The enabled constructor flag decides whether the manual-entry button appears, and
            // rescanning sends HelpFindQrCode with false.
            ErrorValidatingSerialNumberScreen(
                modifier = Modifier.systemBarsPadding(),
                onDismissClicked = {
                    controller.popBackStack()
                },
                onGetHelpClicked = {
                    onEvent(SerialNumberCollectorNavigation.BarcodeScreenEvent.RequestDeviceSelector)
                },
                onScanAgain = {
                    onEvent(SerialNumberCollectorNavigation.BarcodeScreenEvent.HelpFindQrCode(false))
                },
                onEnterManually = { state.value = true },
                hasEnterSerialNumberManuallyButton = enabled
            )
        } else {
            ErrorValidatingSerialNumberScreenNoNetwork(
                modifier = Modifier.systemBarsPadding(),
                onQuit = { controller.popBackStack() },
                onContinueClicked = { state.value = true }
            )
        }
    }
}
