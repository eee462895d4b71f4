/*
 * Places the night vision column preview inside a Material Surface for the themed background and
 * content colour, through the companion's single shared instance.
 */
package com.brabefen.luna.cameras.settings.view

import androidx.compose.material.Surface
import androidx.compose.runtime.Composable

class NightVisionSurfacePreview {
    companion object {
        private val instance = NightVisionSurfacePreview()

        @Composable
        fun content() {
            instance.content()
        }
    }

    @Composable
    fun content() {
        Surface {
            NightVisionColumnPreview.content()
        }
    }
}
