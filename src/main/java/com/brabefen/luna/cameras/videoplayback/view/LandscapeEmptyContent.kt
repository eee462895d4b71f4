/*
 * Supplies an empty composable slot that renders nothing for landscape previews.
 */
package com.brabefen.luna.cameras.videoplayback.view

import androidx.compose.runtime.Composable

internal object LandscapeEmptyContent {
    @Composable
    internal fun Content() { } 
}
