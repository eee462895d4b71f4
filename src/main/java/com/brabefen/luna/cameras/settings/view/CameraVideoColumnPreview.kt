/*
 * Previews the camera video settings content using the default Eagle settings, inside a vertically
 * scrolling column so content taller than the preview stays reachable.
 */
package com.brabefen.luna.cameras.settings.view

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.brabefen.luna.model.doorbell.settings.EagleSettings

@Composable
fun CameraVideoColumnPreview() {
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Every callback is empty, so interactions change nothing and the settings shown stay at
        // their defaults.
        Content(
            settings = EagleSettings.default,
            onNightVisionClicked = {},
            onVideoQualityClicked = {},
            onWatermarkClicked = {},
            onRecordSoundChanged = {},
            onPrivacyZoneClicked = {},
            onRotateImage180Changed = {},
        )
    }
}
