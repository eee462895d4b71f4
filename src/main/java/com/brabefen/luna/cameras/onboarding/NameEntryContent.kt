/*
 * Renders a name input screen whose callbacks write into state shared with the caller. The
 * trailing action sets the error dialog flag. The primary button stores the entered text as the
 * SSID in the credentials and opens the password route. Back pops the stack.
 */
package com.brabefen.luna.cameras.onboarding

import wifi.WifiCredentials
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.brabefen.luna.R
import com.brabefen.luna.ui.common.universal.setup.NameInputScreen

internal class NameEntryContent(
    private val controller: NavHostController,
    private val errorDialogShown: MutableState<Boolean>,
    private val wifiCredentials: MutableState<WifiCredentials>
) {
    companion object {
        private fun markConfirmed(errorDialogShown: MutableState<Boolean>) {
            errorDialogShown.value = true
        }

        private fun onHomeWifiSelected(
            controller: NavHostController,
            wifiCredentials: MutableState<WifiCredentials>,
            homeWifiSSID: String
        ) {
            // Copying keeps any password and BSSID already held, so only the SSID is replaced
            // before the password screen reads the credentials.
            wifiCredentials.value = wifiCredentials.value.copy(ssid = homeWifiSSID)
            controller.navigate("wifi_setup_enter_password")
        }
    }

    @Composable
    fun nameEntryContent(scope: AnimatedVisibilityScope, entry: NavBackStackEntry) {
        NameInputScreen(
            defaultName = "",
            onTrailingClick = { markConfirmed(errorDialogShown) },
            title = stringResource(R.string.continue_button),
            subTitle = stringResource(R.string.onboarding_please_wait),
            onPrimaryButtonClicked = { onHomeWifiSelected(controller, wifiCredentials, it) },
            onBackPressed = { controller.popBackStack() }
        )
    }
}
