/*
 * Places the notification modes preview column on a Material Surface so it draws with themed
 * background and text colours.
 */
package com.brabefen.luna.cameras.settings.view

import androidx.compose.material.Surface
import androidx.compose.runtime.Composable

object NotificationModesSurfacePreview {
    @Composable
    fun Content() {
        Surface {
            NotificationModesContentPreview.Content()
        }
    }
}
