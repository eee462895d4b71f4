/*
 * Wraps NotificationsToggledContent.content() in a default Material Surface, which gives it the
 * theme's background and content color.
 */
package com.brabefen.luna.cameras.settings.view

import androidx.compose.material.Surface
import androidx.compose.runtime.Composable

object NotificationsSurfaceWrapper {


    @Composable
    fun content() {
        Surface {
            NotificationsToggledContent.content()
        }
    }
}
