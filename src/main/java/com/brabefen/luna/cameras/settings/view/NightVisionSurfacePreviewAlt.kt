/*
 * Wraps NightVisionColumnPreviewAlt's content in a Material Surface, which supplies the themed
 * background and content colours.
 */
package com.brabefen.luna.cameras.settings.view

import androidx.compose.material.Surface
import androidx.compose.runtime.Composable

object NightVisionSurfacePreviewAlt {
    @Composable
    fun Content() {
        Surface {
            NightVisionColumnPreviewAlt.content()
        }
    }
}
