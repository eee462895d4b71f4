/*
 * Draws the camera geofence settings screen as one stateless composable that holds no state of its
 * own. The caller supplies every subtitle, the enabled flag and one callback per row. Flipping the
 * switch only reports the new value through onEnabledToggle. The caller must pass the updated
 * enabled value back in, or the switch and the four rows will not change.
 */
package com.brabefen.luna.alarms_cameras_common.geofence.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.alarms_cameras_common.R
import com.brabefen.luna.alarms_cameras_common.composable.InfoBox
import com.brabefen.luna.ui.common.DynamicButtonDynamicBodyScreen
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.PelneTroVerticalSpacer16
import com.pelnetro.design.composables.PelneTroVerticalSpacer24
import com.pelnetro.design.composables.listItem.PelneTroListItem
import com.pelnetro.design.composables.listItem.PelneTroSwitchItem
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme

@Composable
fun CameraArrivingLeavingSettings(
    infoMessage: String? = null,
    onBackPressed: () -> Unit,
    arrivingModeSubtitle: String,
    leavingModeSubtitle: String,
    houseLocationSubtitle: String,
    selectedCamerasSubtitle: String,
    enabled: Boolean,
    onArrivingModeClicked: () -> Unit,
    onLeavingModeClicked: () -> Unit,
    onHouseLocationClicked: () -> Unit,
    onSelectCamerasClicked: () -> Unit,
    onEnabledToggle: (Boolean) -> Unit,
) {
    // The primary button is always disabled here, so changes take effect only through the
    // callbacks.
    DynamicButtonDynamicBodyScreen(
        onNavigateBack = onBackPressed,
        title = stringResource(R.string.cameras),
        primaryButtonEnabled = false
    ) {
        // Children stack from the top and align to the start edge.
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Spacer above the description text.
            PelneTroVerticalSpacer16()

            // Horizontal padding comes from the theme dimensions, so the text lines up with the
            // design system's spacing.
            PelneTroParagraphMediumText(
                modifier = Modifier.padding(horizontal = MainTheme.dimens.spacing16),
                text = stringResource(R.string.description_geofence_camera_privacy)
            )

            // InfoBox returns Unit, which is not null, so the spacer after the elvis operator
            // appears only when infoMessage is null. Exactly one of the two ever fills this slot.
            infoMessage?.let {
                InfoBox(message = infoMessage)
            } ?: PelneTroVerticalSpacer24()

            // Shows the value the caller passed in and forwards each tap to the caller.
            PelneTroSwitchItem(
                title = stringResource(R.string.cameras),
                checked = enabled,
                onCheckedChange = onEnabledToggle
            )

            // Tied to arrivingModeSubtitle and the home icon. This row and the three below are
            // greyed out and ignore taps while enabled is false.
            PelneTroListItem(
                title = stringResource(R.string.privacy_mode),
                subtitle = arrivingModeSubtitle,
                trailingIconResId = Icons.LOCATION_HOME.resId,
                enabled = enabled,
                onClick = onArrivingModeClicked
            )

            // Tied to leavingModeSubtitle and the away icon.
            PelneTroListItem(
                title = stringResource(R.string.wake_up_cameras),
                subtitle = leavingModeSubtitle,
                trailingIconResId = Icons.LOCATION_AWAY.resId,
                enabled = enabled,
                onClick = onLeavingModeClicked
            )

            // Opens the house location setting through the caller's handler.
            PelneTroListItem(
                title = stringResource(R.string.change_house_location),
                subtitle = houseLocationSubtitle,
                trailingIconResId = Icons.HOUSE_LOCATION.resId,
                enabled = enabled,
                onClick = onHouseLocationClicked
            )

            // The subtitle is expected to summarise the chosen cameras.
            PelneTroListItem(
                title = stringResource(R.string.selected_cameras),
                subtitle = selectedCamerasSubtitle,
                trailingIconResId = Icons.VIDEO_CAMERA.resId,
                enabled = enabled,
                onClick = onSelectCamerasClicked
            )

        }
    }
}
