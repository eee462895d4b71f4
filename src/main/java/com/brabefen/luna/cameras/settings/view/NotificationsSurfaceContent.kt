/*
 * Wraps NotificationsScrollContent.content() in a default Material Surface, which supplies
 * background and content color.
 */
package com.brabefen.luna.cameras.settings.view

import androidx.compose.material.Surface
import androidx.compose.runtime.Composable

object NotificationsSurfaceContent {
    @Composable
    fun content() {
        Surface {
            NotificationsScrollContent.content()
        }
    }
}
