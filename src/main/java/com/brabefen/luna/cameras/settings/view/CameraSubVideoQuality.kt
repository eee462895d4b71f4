/*
 * Shows a high and a low radio row and reports the tapped level through onVideoQualitySelected.
 * The marks follow only the eagleSettings passed in, so they move once the caller supplies updated
 * settings.
 */
package com.brabefen.luna.cameras.settings.view

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R
import com.brabefen.luna.model.doorbell.settings.EagleSettings
import com.pelnetro.design.composables.listItem.PelneTroRadioItem

/** The video quality choices, high or low, with the camera's own one selected (low while it reported none). */
@Composable
fun CameraSubVideoQuality(
    eagleSettings: EagleSettings,
    onVideoQualitySelected: (EagleSettings.Level) -> Unit,
) {
    // Any quality other than HIGH, null included, marks the low row, so exactly one of the two
    // rows is selected.
    val isHigh = eagleSettings.video.quality == EagleSettings.Level.HIGH
    PelneTroRadioItem(
        title = stringResource(id = R.string.settings_quality_high),
        selected = isHigh,
        onClick = { onVideoQualitySelected(EagleSettings.Level.HIGH) },
    )
    PelneTroRadioItem(
        title = stringResource(id = R.string.settings_quality_low),
        selected = !isHigh,
        onClick = { onVideoQualitySelected(EagleSettings.Level.LOW) },
    )
}
