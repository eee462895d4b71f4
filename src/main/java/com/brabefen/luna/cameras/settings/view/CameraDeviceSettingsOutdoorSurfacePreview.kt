/*
 * Renders the outdoor device settings preview inside a Material Surface, which supplies background
 * and content colors.
 */
package com.brabefen.luna.cameras.settings.view

import androidx.compose.material.Surface
import androidx.compose.runtime.Composable

internal val CameraDeviceSettingsOutdoorSurfacePreview: @Composable () -> Unit = {
    Surface(content = CameraDeviceSettingsOutdoorPreview)
}
