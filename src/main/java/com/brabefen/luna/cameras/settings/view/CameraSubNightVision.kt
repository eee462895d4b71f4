package com.brabefen.luna.cameras.settings.view

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R
import com.brabefen.luna.model.doorbell.settings.EagleSettings
import com.pelnetro.design.composables.listItem.PelneTroSwitchItem

/** The night vision switches a change is made to. */
enum class SettingChange {
    NIGHT_VISION_ENABLED,
    NIGHT_VISION_COLORED,
    NIGHT_VISION_INFRARED_LED,
}

/**
 * Night vision: on or off, and while on, in colour and with the infrared light. Each switch reports its new state
 * with the [SettingChange] it stands for.
 */
@Composable
fun CameraSubNightVision(
    settings: EagleSettings,
    onSettingChanged: (Boolean, SettingChange) -> Unit,
) {
    val enabled = settings.video.nightVisionEnabled == true
    PelneTroSwitchItem(
        title = stringResource(id = R.string.settings_night_vision_title),
        checked = enabled,
        onCheckedChange = { onSettingChanged(it, SettingChange.NIGHT_VISION_ENABLED) },
    )
    if (enabled) {
        PelneTroSwitchItem(
            title = stringResource(id = R.string.settings_night_vision_colored),
            checked = settings.video.nightVisionColored == true,
            onCheckedChange = { onSettingChanged(it, SettingChange.NIGHT_VISION_COLORED) },
        )
        PelneTroSwitchItem(
            title = stringResource(id = R.string.settings_night_vision_infrared),
            checked = settings.video.nightVisionInfraredLED == true,
            onCheckedChange = { onSettingChanged(it, SettingChange.NIGHT_VISION_INFRARED_LED) },
        )
    }
}
