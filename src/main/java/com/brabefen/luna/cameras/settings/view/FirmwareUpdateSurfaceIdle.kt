/*
 * Wraps the idle firmware update preview in a Material Surface for the themed background and
 * content colour, reached through the companion's shared instance.
 */
package com.brabefen.luna.cameras.settings.view

import androidx.compose.material.Surface
import androidx.compose.runtime.Composable

internal class FirmwareUpdateSurfaceIdle {
    companion object {
        private val instance = FirmwareUpdateSurfaceIdle()
        @Composable
        fun content() {
            instance.content()
        }
    }

    @Composable
    fun content() {
        Surface {
            FirmwareUpdatePreviewIdle.content()
        }
    }
}
