/*
 * Renders a screen for choosing how doorbell geofence notifications arrive, showing a description
 * paragraph followed by radio items for Call, Text and None. The screen keeps no state of its own.
 * The checked item is computed from currentMode, and a tap only reports a mode through
 * onSelectionChanged, so the caller must store the choice and pass it back as the new currentMode.
 */
package com.brabefen.luna.cameras.settings.geofence

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

import com.brabefen.luna.alarms_cameras_common.geofence.DoorbellGeofenceNotificationMode
import com.brabefen.luna.ui.common.DynamicButtonDynamicBodyScreen
import com.pelnetro.design.composables.PelneTroHorizontalSpacer8
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.listItem.PelneTroRadioItem
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme

@Composable
internal fun ChooseDoorbellModeScreen(
    title: String,
    description: String,
    currentMode: DoorbellGeofenceNotificationMode,
    onBackPressed: () -> Unit,
    onSelectionChanged: (DoorbellGeofenceNotificationMode) -> Unit
) {
    // The title and back handling go to the shared screen composable, and the trailing lambda
    // supplies its body.
    DynamicButtonDynamicBodyScreen(
        title = title,
        onNavigateBack = onBackPressed,
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            PelneTroParagraphMediumText(
                modifier = Modifier.padding(MainTheme.dimens.spacing16),
                text = description
            )

            PelneTroHorizontalSpacer8()

            // Each item is checked only when currentMode equals that item's mode, so at most one
            // of the three shows as checked. For example, when currentMode is Text, only the
            // second item is checked. The callback ignores the new checked value and always
            // reports its own item's mode, so tapping the already selected Call item sends Call
            // again.
            PelneTroRadioItem(
                title = stringResource(R.string.call),
                icon = Icons.ANSWER.resId,
                checked = currentMode == DoorbellGeofenceNotificationMode.Call,
                onCheckedChanged = {
                    onSelectionChanged(DoorbellGeofenceNotificationMode.Call)
                }
            )
            PelneTroRadioItem(
                title = stringResource(R.string.text),
                icon = Icons.BELL.resId,
                checked = currentMode == DoorbellGeofenceNotificationMode.Text,
                onCheckedChanged = {
                    onSelectionChanged(DoorbellGeofenceNotificationMode.Text)
                }
            )
            // Unlike the other two options, None is shown without an icon.
            PelneTroRadioItem(
                title = stringResource(R.string.none),
                checked = currentMode == DoorbellGeofenceNotificationMode.None,
                onCheckedChanged = {
                    onSelectionChanged(DoorbellGeofenceNotificationMode.None)
                }
            )
        }
    }
}
