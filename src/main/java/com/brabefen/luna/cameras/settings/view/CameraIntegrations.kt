/*
 * Renders a camera's integrations section: disarm and partial-arm rows plus a door-lock row, each
 * labelled connected when its flag is set. The caller supplies all state as flags and gets
 * navigation through callbacks. The arm rows pass their arm state to one of two callbacks,
 * depending on whether that state is already connected.
 */
package com.brabefen.luna.cameras.settings.view

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.alarms.model.ArmStateRequest
import com.brabefen.luna.model.doorbell.Doorbell
import com.pelnetro.design.composables.PelneTroSectionHeader
import com.pelnetro.design.composables.PelneTroVerticalSpacer28
import com.pelnetro.design.composables.listItem.PelneTroListItem

@Composable
fun CameraIntegrations(
    modifier: Modifier = Modifier,
    cameraType: Doorbell.CameraType,
    showArmItems: Boolean,
    showAreaItems: Boolean,
    areaItemConnected: Boolean,
    partialArmConnected: Boolean,
    disarmConnected: Boolean,
    extraFlag: Boolean,
    navigateToConnectedAreas: (ArmStateRequest) -> Unit,
    navigateToSelectAreas: (ArmStateRequest) -> Unit,
    onConnectToLock: () -> Unit
) {
    // The && binds tighter than ||, so the section appears when arm rows apply to a camera that is
    // not an EagleDoorbell, or when the lock row is enabled. For example, showArmItems=true with
    // an EagleDoorbell and showAreaItems=false draws nothing.
    if (showArmItems && cameraType != Doorbell.CameraType.EagleDoorbell || showAreaItems) {
        Column(
            modifier = modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            PelneTroSectionHeader(
                header = stringResource(id = R.string.integrations),
                subHeader = stringResource(id = R.string.connect_integrations),
            )
            // This repeats the outer test's first term, so an EagleDoorbell with showAreaItems
            // true shows the header and only the lock row.
            if (showArmItems && cameraType != Doorbell.CameraType.EagleDoorbell) {
                PelneTroListItem(
                    header = stringResource(id = R.string.smarthome_disarm),
                    subHeader = if (disarmConnected) stringResource(id = R.string.connected) else null,
                    onClick = {
                        if (disarmConnected) {
                            // When disarm is already connected, it goes to the connected-areas
                            // view instead of area selection.
                            navigateToConnectedAreas(ArmStateRequest.DISARM)
                        } else {
                            navigateToSelectAreas(ArmStateRequest.DISARM)
                        }
                    }
                )

                PelneTroListItem(
                    header = stringResource(id = R.string.smarthome_partial),
                    subHeader = if (partialArmConnected) stringResource(id = R.string.connected) else null,
                    onClick = {
                        if (partialArmConnected) {
                            navigateToConnectedAreas(ArmStateRequest.PARTIAL_ARM)
                        } else {
                            navigateToSelectAreas(ArmStateRequest.PARTIAL_ARM)
                        }
                    }
                )
            }
            if (showAreaItems) {
                // The lock row calls onConnectToLock the same way whether or not it is connected.
                PelneTroListItem(
                    header = stringResource(id = R.string.connect_door_lock),
                    subHeader = if (areaItemConnected) stringResource(id = R.string.connected) else "",
                    onClick = onConnectToLock
                )
            }
            // The spacer sits inside the Column, so it is absent whenever the whole section is
            // hidden.
            PelneTroVerticalSpacer28()
        }
    }
}
