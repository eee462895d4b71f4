/*
 * Wraps the landscape preview in a default Material Surface, so it draws on the theme's surface
 * color.
 */
package com.brabefen.luna.cameras.videoplayback.view

import androidx.compose.material.Surface
import androidx.compose.runtime.Composable

internal object LandscapeViewSurfacePreview {
    @Composable
    internal fun Content() { Surface (   ) {
    LandscapeViewPreview.Content()
} } 
}
