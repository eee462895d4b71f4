/*
 * Places the TextOnlyModesPreview content in a Material Surface for themed background and colors.
 */
package com.brabefen.luna.cameras.settings.view

import androidx.compose.material.Surface
import androidx.compose.runtime.Composable

object SurfaceTextOnlyPreview {
    @Composable
    fun Content() {
        Surface {
            TextOnlyModesPreview.Content()
        }
    }
}
