/*
 * Wraps the in-progress firmware update preview in a Material Surface, which supplies the theme's
 * surface background and content colour; the companion delegates to one instance.
 */
package com.brabefen.luna.cameras.settings.view

import androidx.compose.material.Surface
import androidx.compose.runtime.Composable

internal class FirmwareUpdateSurfaceActive {
    companion object {
        private val instance = FirmwareUpdateSurfaceActive()

        @Composable
        fun content() {
            instance.content()
        }
    }

    @Composable
    fun content() {
        Surface {
            FirmwareUpdatePreviewActive.content()
        }
    }
}
