/*
 * Renders SelectZonesContent for ZoneType.Privacy with a fixed CameraZone, an empty string and a
 * null argument. All callbacks are empty, so the preview is static.
 */
package com.brabefen.luna.cameras.settings.view

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.brabefen.luna.model.doorbell.settings.EagleSettings

object SelectZonesPrivacyPreview {
    @Composable
    fun Content() {
        // SnackbarHostState is not wrapped in remember, so each recomposition creates a new one.
        SelectZonesContent(
            Modifier,
            "",
            null,
            EagleSettings.CameraZone(listOf(2, 2), listOf(1, 1, 1, 1)),
            {},
            {},
            SnackbarHostState(),
            ZoneType.Privacy,
            true,
            {},
            {},
            {},
        )
    }
}
