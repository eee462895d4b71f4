/*
 * Lists the three watermark options as radio rows and marks the one matching video.watermark. A
 * tapped option goes to onWatermarkSelected. The marks change only when the caller passes new
 * settings.
 */
package com.brabefen.luna.cameras.settings.view

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R
import com.brabefen.luna.model.doorbell.settings.EagleSettings
import com.pelnetro.design.composables.listItem.PelneTroRadioItem

/** The watermark choices: none, the time, or the time and the logo (selected while the camera reported none). */
@Composable
fun CameraSubWatermark(
    eagleSettings: EagleSettings,
    onWatermarkSelected: (EagleSettings.Watermark) -> Unit,
) {
    // The null fallback is TIME_AND_LOGO, the same one watermarkSubtitleStringResourceId uses, so
    // this screen and the settings list subtitle agree.
    val current = eagleSettings.video.watermark ?: EagleSettings.Watermark.TIME_AND_LOGO
    // The list order is the display order: OFF, TIME, TIME_AND_LOGO.
    listOf(
        EagleSettings.Watermark.OFF to R.string.settings_watermark_off,
        EagleSettings.Watermark.TIME to R.string.settings_watermark_time,
        EagleSettings.Watermark.TIME_AND_LOGO to R.string.settings_watermark_time_and_logo,
    ).forEach { (watermark, label) ->
        PelneTroRadioItem(
            title = stringResource(id = label),
            selected = watermark == current,
            onClick = { onWatermarkSelected(watermark) },
        )
    }
}
