/*
 * Builds the same layout as NightVisionColumnPreview: the night vision section over
 * EagleSettings.default in a full-width column aligned top and start. Here the shared instance and
 * the change handler are private, so outside callers reach the preview through the companion's
 * content().
 */
package com.brabefen.luna.cameras.settings.view

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.brabefen.luna.model.doorbell.settings.EagleSettings

class NightVisionColumnPreviewAlt {
    companion object {
        private val instance = NightVisionColumnPreviewAlt()

        @Composable
        fun content() {
            instance.content()
        }
    }

    @Composable
    fun content() {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            CameraSubNightVision(
                settings = EagleSettings.default,
                onSettingChanged = { settingState: Boolean, name: SettingChange ->
                    onSettingChanged(
                        settingState,
                        name
                    )
                }
            )
        }
    }

    private fun onSettingChanged(settingState: Boolean, settingChange: SettingChange) {
        //no op for Preview
    }
}
