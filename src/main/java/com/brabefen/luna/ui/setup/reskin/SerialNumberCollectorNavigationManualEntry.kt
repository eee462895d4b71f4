/*
 * Hosts the manual serial-number entry destination by wrapping its content in TrackPage with
 * exposure and duration analytics events. The serial number and quit-dialog flag are MutableState
 * objects owned by the caller, so the content reads and writes state that is shared beyond this
 * destination.
 */
package com.brabefen.luna.ui.setup.reskin

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import com.brabefen.luna.analytics.common.TrackPage
import com.brabefen.luna.analytics.setup.common.qrscan.model.EnterSerialNumberPageEvents.EnterSerialNumberPageDuration
import com.brabefen.luna.analytics.setup.common.qrscan.model.EnterSerialNumberPageEvents.EnterSerialNumberPageExposure

class SerialNumberCollectorNavigationManualEntry(
    private val serialNumber: MutableState<String>,
    private val onEvent: (SerialNumberCollectorNavigation.ManualEntryScreenEvent) -> Unit,
    private val canNavigateBack: Boolean,
    private val quitDialogShown: MutableState<Boolean>
) {
    //Set up the Manual Entry Screen
    @Composable
    operator fun invoke(
        animatedVisibilityScope: androidx.compose.animation.AnimatedVisibilityScope,
        entry: NavBackStackEntry
    ) {
        // The duration event is passed as a constructor reference, so TrackPage creates that event
        // itself instead of receiving a ready-made instance.
        TrackPage(EnterSerialNumberPageExposure(), ::EnterSerialNumberPageDuration) {
            ManualEntryScreenContent(serialNumber, onEvent, canNavigateBack, quitDialogShown)()
        }
    }
}
