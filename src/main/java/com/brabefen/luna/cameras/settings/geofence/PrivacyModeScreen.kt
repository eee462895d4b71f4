/*
 * Renders a privacy-mode settings page whose title, description and option labels all come from
 * the passed mode, offering three radio choices (Text, Toggle, None) that report the chosen
 * PrivacyGeofenceNotificationMode through onSelectionChanged. The screen keeps no state of its
 * own: which option shows as selected depends only on currentMode.mode, so the caller must pass an
 * updated mode for the selection to move.
 */
package com.brabefen.luna.cameras.settings.geofence

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

import com.brabefen.luna.alarms_cameras_common.composable.InfoBox
import com.brabefen.luna.alarms_cameras_common.geofence.PrivacyGeofenceNotificationMode
import com.brabefen.luna.alarms_cameras_common.geofence.PrivacyModeGeoFenceAction
import com.brabefen.luna.ui.common.DynamicButtonDynamicBodyScreen
import com.pelnetro.design.composables.PelneTroHorizontalSpacer8
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.listItem.PelneTroRadioItem
import com.pelnetro.design.theme.MainTheme

@Composable
fun <T : PrivacyModeGeoFenceAction.PrivacyMode> PrivacyModeScreen(
    currentMode: T,
    onBackPressed: () -> Unit,
    onSelectionChanged: (PrivacyGeofenceNotificationMode) -> Unit,
) {
    // onBackPressed goes straight to the navigate-back slot, and the body stacks its content top
    // to bottom, aligned to the start edge.
    DynamicButtonDynamicBodyScreen(
        title = stringResource(id = currentMode.title),
        onNavigateBack = onBackPressed,
        body = {
            Column(
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.Top,
            ) {
                PelneTroParagraphMediumText(
                    text = stringResource(id = currentMode.description),
                    modifier = Modifier.padding(MainTheme.dimens.spacing16)
                )

                PelneTroHorizontalSpacer8()

                // remember keyed on onSelectionChanged keeps the same wrapper lambda across
                // recompositions until the caller passes a new callback. The Boolean the radio
                // item supplies is ignored, so whenever the item invokes it, Text is reported,
                // even if Text is already selected.
                PelneTroRadioItem(
                    title = stringResource(id = currentMode.modeDescription(PrivacyGeofenceNotificationMode.Text)),
                    icon = currentMode.leftIcon,
                    selected = currentMode.mode == PrivacyGeofenceNotificationMode.Text,
                    onSelectionChanged = remember(onSelectionChanged) {
                        { _: Boolean ->
                            onSelectionChanged(PrivacyGeofenceNotificationMode.Text)
                        }
                    },
                )

                PelneTroRadioItem(
                    title = stringResource(id = currentMode.modeDescription(PrivacyGeofenceNotificationMode.Toggle)),
                    icon = currentMode.leftIcon,
                    selected = currentMode.mode == PrivacyGeofenceNotificationMode.Toggle,
                    onSelectionChanged = remember(onSelectionChanged) {
                        { _: Boolean ->
                            onSelectionChanged(PrivacyGeofenceNotificationMode.Toggle)
                        }
                    },
                )

                // Unlike the other two options, None is drawn without the mode's leftIcon.
                PelneTroRadioItem(
                    title = stringResource(id = currentMode.modeDescription(PrivacyGeofenceNotificationMode.None)),
                    selected = currentMode.mode == PrivacyGeofenceNotificationMode.None,
                    onSelectionChanged = remember(onSelectionChanged) {
                        { _: Boolean ->
                            onSelectionChanged(PrivacyGeofenceNotificationMode.None)
                        }
                    },
                )

                // The info box appears only for modes whose infoBox flag is set, and its text is a
                // fixed resource rather than one taken from the mode.
                if (currentMode.infoBox) {
                    InfoBox(infoText = stringResource(id = R.string.places_privacy_geofence_privacy_robotic))
                }

            }
        }
    )
}
