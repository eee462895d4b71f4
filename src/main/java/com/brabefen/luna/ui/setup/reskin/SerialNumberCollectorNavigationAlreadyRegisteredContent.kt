/*
 * Reads device details from the back-stack entry's arguments and shows the already-registered
 * error screen. Its continue action is turned into a ManualEntryScreenEvent sent to the caller.
 */
package com.brabefen.luna.ui.setup.reskin

import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.navigation.NavBackStackEntry

class SerialNumberCollectorNavigationAlreadyRegisteredContent(
    private val entry: NavBackStackEntry,
    private val onEvent: (SerialNumberCollectorNavigation.ManualEntryScreenEvent) -> Unit
    ){

    @Composable
    operator fun invoke(
    ) {
        ErrorValidatingSerialNumberAlreadyRegisteredToSomeoneElseScreen(
            modifier = Modifier.systemBarsPadding(),
            deviceImageUrl = entry.arguments?.getString("deviceImageUrl"),
            deviceSerialNumber =  entry.arguments?.getString("deviceSerialNumber") ?: "",
            onContinue = { onEvent(SerialNumberCollectorNavigation.ManualEntryScreenEvent.RequestToContinueOnDeviceAlreadyRegisteredToAnother) }
        )
    }
}
