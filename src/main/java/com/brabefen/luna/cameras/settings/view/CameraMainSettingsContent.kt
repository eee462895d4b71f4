/*
 * Lays out the camera main settings screen by placing CameraMainSettingsBody in a column anchored
 * at the top start.
 */
package com.brabefen.luna.cameras.settings.view

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment

object CameraMainSettingsContent {

    @Composable
    fun content() {
        // Top arrangement plus start alignment pin the body upper-left.
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            CameraMainSettingsBody()
        }
    }
}
