/*
 * Renders the screen shown when a scanned serial number is already registered to the current user,
 * with the device image URL and serial number taken from the navigation entry's arguments. Viewing
 * device details is passed to the shared onEvent callback, and dismissing pops this destination
 * off the back stack.
 */
package com.brabefen.luna.ui.setup.reskin

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class AlreadyRegisteredToSelfContent(
    private val onEvent: (SerialNumberCollectorNavigation.BarcodeScreenEvent) -> Unit,
    private val controller: NavHostController
) {

    @Composable
    fun AnimatedVisibilityScope.showAlreadyRegisteredScreen(entry: NavBackStackEntry) {
        val deviceImageUrl = entry.arguments?.getString("deviceImageUrl")
        // A missing serial number argument falls back to an empty string because the screen takes
        // a non-null value, while the image URL stays nullable.
        val deviceSerialNumber = entry.arguments?.getString("deviceSerialNumber") ?: ""
        ErrorValidatingSerialNumberAlreadyRegisteredToSelfScreen(
            modifier = Modifier.systemBarsPadding(),
            onShowDeviceDetailsClicked = {
                onEvent(SerialNumberCollectorNavigation.BarcodeScreenEvent.RequestToViewDeviceAlreadyRegisteredToSelf)
            },
            deviceImageUrl = deviceImageUrl,
            deviceSerialNumber = deviceSerialNumber,
            onDismiss = {
                controller.popBackStack()
            }
        )
    }
}
