/*
 * Renders one radio row per status light mode and marks the row that matches the camera's reported
 * mode. A tapped row's mode goes to onStatusLedSelected. Nothing here stores the choice, so the
 * mark moves only when new eagleSettings are passed in.
 */
package com.brabefen.luna.cameras.settings.view

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R
import com.brabefen.luna.model.doorbell.settings.EagleSettings
import com.pelnetro.design.composables.listItem.PelneTroRadioItem

/** The status light's modes: normal (selected while the camera reported none), night mode, or always off. */
@Composable
fun CameraSubStatusLed(
    eagleSettings: EagleSettings,
    onStatusLedSelected: (EagleSettings.StatusLed) -> Unit,
) {
    // NORMAL is the fallback, so one of the three rows is always marked, even when
    // device.statusLED is null.
    val current = eagleSettings.device.statusLED ?: EagleSettings.StatusLed.NORMAL
    // The list order is the on-screen order: NORMAL, NIGHT_MODE, ALWAYS_OFF.
    listOf(
        EagleSettings.StatusLed.NORMAL to R.string.settings_status_led_normal,
        EagleSettings.StatusLed.NIGHT_MODE to R.string.settings_status_led_night_mode,
        EagleSettings.StatusLed.ALWAYS_OFF to R.string.settings_status_led_always_off,
    ).forEach { (mode, label) ->
        PelneTroRadioItem(
            title = stringResource(id = label),
            selected = mode == current,
            onClick = { onStatusLedSelected(mode) },
        )
    }
}
