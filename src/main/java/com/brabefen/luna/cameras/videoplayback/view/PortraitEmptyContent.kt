/*
 * Supplies an empty composable slot that renders nothing for portrait previews.
 */
package com.brabefen.luna.cameras.videoplayback.view

import androidx.compose.runtime.Composable

internal object PortraitEmptyContent {
    @Composable
    internal fun Content() { } 
}
