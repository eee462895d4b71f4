package com.brabefen.luna.ui.ota

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.pelnetro.design.composables.button.ButtonProperty
import com.pelnetro.design.composables.button.ButtonType

/**
 * Provides the Spacer shown inside the button dock of the LockFirmwareUpdateScreen,
 * as tall as a medium button
 */
object LockFirmwareUpdateScreenDockSpacer {
    /**
     * Sized from the medium button's minHeight, so the dock keeps the height it would have with a
     * medium button.
     */
    val Content = @Composable {
        Spacer(
            modifier = Modifier.height(ButtonProperty(ButtonType.MEDIUM).minHeight)
        )
    }
}
