/*
 * Shows the status LED sub-setting in a full-width column anchored top-start, fed with the default
 * EagleSettings rather than any stored or live camera values.
 */
package com.brabefen.luna.cameras.settings.view

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.brabefen.luna.model.doorbell.settings.EagleSettings

@Composable
internal fun StatusLedContent() {
    val settings = EagleSettings.default

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The selection callback is empty, so choosing an option here updates nothing.
        CameraSubStatusLed(
            eagleSettings = settings,
            onStatusLedSelected = {}
        )
    }
}
