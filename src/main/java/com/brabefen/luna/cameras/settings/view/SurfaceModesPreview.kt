/*
 * Places the default-settings preview in a Material Surface for themed background and colors.
 */
package com.brabefen.luna.cameras.settings.view

import androidx.compose.material.Surface
import androidx.compose.runtime.Composable

object SurfaceModesPreview {
    @Composable
    fun Content() {
        Surface {
            DoorbellModesScreenPreview.Content()
        }
    }
}
