/*
 * Shows the error screen for a serial number already registered to the same user, wrapped in
 * MainTheme, with the image URL and serial number read from the back-stack entry's arguments. A
 * tap on device details is forwarded as an event to the caller's callback, and dismissing pops
 * back to manual entry.
 */
package com.brabefen.luna.ui.setup.reskin

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.pelnetro.design.theme.MainTheme

class MainThemeTransition(
    private val onEvent: (SerialNumberCollectorNavigation.ManualEntryScreenEvent) -> Unit,
    private val navController: NavHostController
) {

    @Composable
    fun ComposeContent(
        animatedVisibility: AnimatedVisibilityScope,
        navBackStackEntry: NavBackStackEntry
    ) {
        MainTheme {
            // A missing argument bundle or key gives a null image URL but an empty serial number,
            // because only the serial falls back to an empty string.
            ErrorValidatingSerialNumberAlreadyRegisteredToSelfScreen(
                modifier = Modifier.systemBarsPadding(),
                deviceImageUrl = navBackStackEntry.arguments?.getString("deviceImageUrl"),
                deviceSerialNumber = navBackStackEntry.arguments?.getString("deviceSerialNumber")
                    ?: "",
                onShowDeviceDetailsClicked = { onViewDeviceRegisteredToSelf(onEvent) },
                onDismiss = { navigateBack(navController) }
            )
        }
    }

    private fun onViewDeviceRegisteredToSelf(onEvent: (SerialNumberCollectorNavigation.ManualEntryScreenEvent) -> Unit) {
        onEvent(SerialNumberCollectorNavigation.ManualEntryScreenEvent.RequestToViewDeviceAlreadyRegisteredToSelf)
    }

    private fun navigateBack(navController: NavHostController) {
        SerialNumberCollectorNavigation.popBackToManualEntry(navController)
    }

}
