/*
 * Renders a Wi-Fi details screen for a doorbell camera. A top bar's icon calls onNavigateBack, and
 * below it a column lists the network name from the camera's telemetry, a connection status row
 * and a rescan row that calls onContinue. The status row is picked from the camera's status
 * string: offline shows only an offline label, and any other status shows the signal strength's
 * text and icon.
 */
package com.brabefen.luna.cameras.settings.view

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R
import com.brabefen.luna.model.doorbell.Doorbell
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.PelneTroVerticalSpacer16
import com.pelnetro.design.composables.listItem.PelneTroListItem
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme

@Composable
internal fun CameraSubWifiConnection(
    camera: Doorbell,
    onNavigateBack: () -> Unit,
    onContinue: () -> Unit
) {
    // Telemetry may be null, in which case the network name row gets null details.
    val telemetry = camera.telemetry
    // Only the exact string "doorbell_offline" counts as offline, so any other status, including
    // null, takes the signal branch.
    val offline = camera.status == "doorbell_offline"
    // Read once so the status row's text and icon come from the same signal value.
    val signalStatus = camera.getSignalStrength()

    Scaffold(
        topBar = {
            PelneTroTopBar(
                title = stringResource(id = R.string.wifi_connection),
                icon = Icons.ARROW_LEFT.resId,
                onIconClick = onNavigateBack
            )
        }
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .padding(paddingValues)
                .fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            PelneTroVerticalSpacer16()
            PelneTroListItem(
                details = telemetry?.ssId,
                title = stringResource(id = R.string.wifi_name)
            )
            // The offline row fills details, while the online row fills description plus an icon
            // tinted with contentSecondary.
            if (offline) {
                PelneTroListItem(
                    title = stringResource(id = R.string.connection_status),
                    details = stringResource(id = R.string.offline)
                )
            } else {
                PelneTroListItem(
                    title = stringResource(id = R.string.connection_status),
                    description = stringResource(id = signalStatus.getStringId()),
                    icon = signalStatus.getIconId(),
                    iconColor = MainTheme.colors.contentSecondary,
                )
            }
            PelneTroListItem(
                title = stringResource(id = R.string.rescan_available_networks),
                onClick = onContinue
            )
        }
    }
}
