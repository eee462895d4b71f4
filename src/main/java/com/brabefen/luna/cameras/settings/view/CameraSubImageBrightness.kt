package com.brabefen.luna.cameras.settings.view

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.model.doorbell.settings.EagleSettings
import com.brabefen.luna.model.doorbell.settings.getLevelStringResourceId
import com.pelnetro.design.composables.listItem.PelneTroRadioItem

/** The image brightness levels, with the camera's own one selected (medium while it reported none, as its row shows). */
@Composable
fun CameraSubImageBrightness(
    eagleSettings: EagleSettings,
    onBrightnessSelected: (EagleSettings.Level) -> Unit,
) {
    val current = eagleSettings.device.screenBrightness ?: EagleSettings.Level.MEDIUM
    EagleSettings.Level.values().forEach { level ->
        PelneTroRadioItem(
            title = stringResource(id = getLevelStringResourceId(level)),
            selected = level == current,
            onClick = { onBrightnessSelected(level) },
        )
    }
}
