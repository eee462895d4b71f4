/*
 * Renders the video section of a camera's settings screen as a vertical list of rows built from an
 * EagleSettings snapshot. CameraVideo binds the two switch rows to properties on
 * CameraSettingsViewModel and passes every other click straight to the caller. Content draws the
 * rows from plain values and callbacks only. Settings changes reach the screen only when the
 * caller passes in a new currentSettings.
 */
package com.brabefen.luna.cameras.settings.view

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

import com.brabefen.luna.R
import com.brabefen.luna.cameras.settings.viewmodel.CameraSettingsViewModel
import com.brabefen.luna.model.doorbell.settings.EagleSettings
import com.pelnetro.design.composables.PelneTroSectionHeader
import com.pelnetro.design.composables.listItem.PelneTroListItem
import com.pelnetro.design.composables.listItem.PelneTroSwitchItem

/**
 * Each switch handler calls onDismissBanner first and then writes the new value to the view model.
 * The remaining callbacks go to Content unchanged.
 */
@Composable
fun CameraVideo(
    modifier: Modifier = Modifier,
    viewModel: CameraSettingsViewModel,
    currentSettings: EagleSettings,
    onNightVisionClicked: () -> Unit,
    onVideoQualityClicked: () -> Unit,
    onWatermarkClicked: () -> Unit,
    onDismissBanner: () -> Unit,
    onPrivacyZoneClicked: () -> Unit,
) {
    // The view model is used only inside the two toggle lambdas. Content itself never touches it,
    // so it can be driven entirely by arguments.
    Content(
        modifier = modifier,
        settings = currentSettings,
        onNightVisionClicked = onNightVisionClicked,
        onVideoQualityClicked = onVideoQualityClicked,
        onWatermarkClicked = onWatermarkClicked,
        onRecordSoundChanged = { enabled ->
            onDismissBanner()
            viewModel.recordSound = enabled
        },
        onPrivacyZoneClicked = onPrivacyZoneClicked,
        onRotateImage180Changed = { enabled ->
            onDismissBanner()
            viewModel.rotateImage180 = enabled
        },
    )
}

/**
 * Content shows whatever settings it is handed and keeps no state of its own. Toggling a switch
 * changes nothing here until a new settings value arrives.
 */
@Composable
internal fun Content(
    modifier: Modifier = Modifier,
    settings: EagleSettings,
    onNightVisionClicked: () -> Unit,
    onVideoQualityClicked: () -> Unit,
    onWatermarkClicked: () -> Unit,
    onRecordSoundChanged: (Boolean) -> Unit,
    onPrivacyZoneClicked: () -> Unit,
    onRotateImage180Changed: (Boolean) -> Unit,
) {
    // The summary counts as enabled when at least one entry in zones is nonzero. For example, [0,
    // 0, 3] gives true, while an empty list or [0, 0, 0] gives false.
    val hasPrivacyZones = settings.privacyZones.zones.any { it != 0 }
    // Rows appear in a fixed order. The record-sound and rotate rows are left out entirely when
    // their setting is null, rather than shown as off.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        PelneTroSectionHeader(text = stringResource(id = R.string.settings_section_title_video))
        // Video quality
        PelneTroListItem(
            title = stringResource(id = R.string.settings_quality_title),
            message = if (settings.video.quality == EagleSettings.Level.HIGH) {
                // Only Level.HIGH maps to the high label. Every other level falls through to the
                // low label.
                stringResource(id = R.string.settings_quality_high)
            } else {
                stringResource(id = R.string.settings_quality_low)
            },
            onClick = onVideoQualityClicked,
        )
        // Night Vision
        PelneTroListItem(
            title = stringResource(id = R.string.settings_night_vision_title),
            message = stringResource(id = settings.nightVisionSubtitleStringResourceId),
            onClick = onNightVisionClicked,
        )
        // Record Sound
        settings.video.recordSound?.let { enabled ->
            PelneTroSwitchItem(
                title = stringResource(id = R.string.settings_eagle_record_sound_title),
                description = stringResource(id = R.string.settings_eagle_record_sound_subtitle),
                isChecked = enabled,
                onCheckedChange = { onRecordSoundChanged(it) },
            )
        }
        // Rotate image by 180 degrees
        settings.video.rotate180?.let { enabled ->
            PelneTroSwitchItem(
                title = stringResource(id = R.string.settings_eagle_rotate_180_title),
                description = stringResource(id = R.string.settings_eagle_rotate_180_subtitle),
                isChecked = enabled,
                onCheckedChange = onRotateImage180Changed,
            )
        }
        // Watermark
        PelneTroListItem(
            title = stringResource(id = R.string.settings_watermark_title),
            message = stringResource(id = settings.watermarkSubtitleStringResourceId),
            onClick = onWatermarkClicked,
        )
        // Privacy Zone
        PelneTroListItem(
            title = stringResource(id = R.string.settings_privacy_zone_title),
            message = if (hasPrivacyZones) {
                // This row opens the zone editor when tapped, and its message only reports whether
                // any zone is set.
                stringResource(id = R.string.generic_enabled)
            } else {
                stringResource(id = R.string.generic_disabled)
            },
            onClick = onPrivacyZoneClicked,
        )
    }
}
