/*
 * Wraps IndoorCameraInfoContent in a Material Surface with default parameters, giving it the
 * theme's surface background.
 */
package com.brabefen.luna.cameras.settings.view

import androidx.compose.material.Surface
import androidx.compose.runtime.Composable

object IndoorCameraInfoSurface {

    @Composable
    fun content() {
        Surface(
            content = {
                IndoorCameraInfoContent.content()
            }
        )
    }
}
