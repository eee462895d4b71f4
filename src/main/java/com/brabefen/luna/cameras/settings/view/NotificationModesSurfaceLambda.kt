package com.brabefen.luna.cameras.settings.view

import androidx.compose.material.Surface
import androidx.compose.runtime.Composable

object NotificationModesSurfaceLambda {
    @Composable
    fun Content() {
        // Surface gives the column themed background and content colours.
        Surface {
            NotificationModesContentLambda.Content()
        }
    }
}
