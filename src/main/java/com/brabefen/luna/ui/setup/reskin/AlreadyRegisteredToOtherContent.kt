/*
 * Shows the error screen for a serial number already registered to someone else and reports the
 * user's choice to continue through onEvent.
 */
package com.brabefen.luna.ui.setup.reskin

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.navigation.NavBackStackEntry
import com.brabefen.luna.ui.setup.reskin.SerialNumberCollectorNavigation.BarcodeScreenEvent

class AlreadyRegisteredToOtherContent(
    val onEvent: (BarcodeScreenEvent) -> Unit,
) {

    @Composable
    fun Content(scope: AnimatedVisibilityScope, entry: NavBackStackEntry) {
        val modifier = Modifier
            .systemBarsPadding()
        // The image URL is passed on as is and may be null, while a missing serial number falls
        // back to an empty string.
        val imageUrl = entry.arguments?.getString("deviceImageUrl")
        val serialnumber = entry.arguments?.getString("deviceSerialNumber")
            ?:""
        ErrorValidatingSerialNumberAlreadyRegisteredToSomeoneElseScreen(
            modifier = modifier,
            deviceSerialNumber = serialnumber,
            deviceImageUrl = imageUrl,
            onContinue = {

                onEvent(BarcodeScreenEvent.RequestToContinueOnDeviceAlreadyRegisteredToAnother)
            }
        )
    }
}
