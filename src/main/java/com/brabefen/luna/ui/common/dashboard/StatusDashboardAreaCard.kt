/*
 * Draws one clickable dashboard card for a security area. The area name sits at the top and a
 * status row sits at the bottom. The row's label and icon are chosen from three flags.
 * hasHubStatus decides between area-level status and a hub-wide no-connection message. hasFault
 * outranks showArmState for the label and the icon. showArmState decides between the arm-state
 * icon and a Wi-Fi-slash icon. The arm-state label comes from getArmStateText.
 */
package com.brabefen.luna.ui.common.dashboard

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.brabefen.luna.R
import com.brabefen.luna.alarms.model.AlarmHub
import com.brabefen.luna.alarms.model.ArmState
import com.brabefen.luna.alarms.model.SecurityArea
import com.brabefen.luna.alarms.model.getIcon
import com.pelnetro.design.composables.PelneTroIcon
import com.pelnetro.design.composables.PelneTroLabelMediumText
import com.pelnetro.design.composables.PelneTroLabelSmallText
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme

@Composable
fun StatusDashboardAreaCard(
    modifier: Modifier = Modifier,
    alarm: AlarmHub,
    area: SecurityArea,
    hasFault: Boolean,
    showArmState: Boolean,
    onCardClicked: () -> Unit,
    hasHubStatus: Boolean,
    elevation: Dp = 0.dp
) {
    // The whole card is the tap target, so a tap anywhere on it calls onCardClicked.
    DashboardCard(
        modifier = modifier.clickable { onCardClicked() }
    ) {
        // SpaceBetween across the full height keeps the name at the top edge and the status row at
        // the bottom edge.
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.Start
        ) {
            PelneTroLabelMediumText(
                modifier = Modifier
                    .padding(horizontal = MainTheme.dimens.spacing12)
                    .padding(
                        top = MainTheme.dimens.spacing12,
                        bottom = MainTheme.dimens.spacing4
                    ),
                text = area.name,
                color = MainTheme.colors.contentPrimary
            )
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        start = MainTheme.dimens.spacing12,
                        end = MainTheme.dimens.spacing12,
                        bottom = MainTheme.dimens.spacing12
                    ),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                if (hasHubStatus) {
                    // Order matters here: a fault wins even when showArmState is true. When there
                    // is no fault and showArmState is false, the no-connection text is shown.
                    val armStateText = when {
                        hasFault -> stringResource(id = R.string.status_dashboard_area_faulty)
                        showArmState -> getArmStateText(alarm.getArmStateOfArea(area.areaId))
                        else -> stringResource(id = R.string.status_dashboard_area_no_connection)
                    }
                    // The colour depends only on showArmState, so a faulty area with showArmState
                    // false is drawn in the tertiary colour.
                    val armStateColor = when {
                            showArmState -> MainTheme.colors.contentSecondary
                            else -> MainTheme.colors.contentTertiary
                        }
                    PelneTroLabelSmallText(
                        text = armStateText,
                        color = armStateColor)

                    if (showArmState) {
                    // The icon reads the area's state from the first matching areaArmState entry
                    // in alarm.status, while the label goes through getArmStateOfArea. With no
                    // matching entry, the icon falls back to UNINITIALISED's icon.
                    val armStateIcon = when {
                            hasFault -> Icons.EXCLAMATION_TRIANGLE
                            else -> (alarm.status.areaArmState.find { it.areaId == area.areaId }?.state ?: ArmState.UNINITIALISED).getIcon()
                        }

                        // The negative colour marks a fault only when the warning triangle is
                        // shown.
                        val iconColor = when {
                            hasFault -> MainTheme.colors.contentNegative
                            else -> MainTheme.colors.contentPrimary
                        }
                        PelneTroIcon(
                            modifier = Modifier.size(MainTheme.dimens.spacing40),
                            icon = armStateIcon,
                            color = iconColor)
                    } else {
                        // When arm state is hidden, a muted Wi-Fi-slash icon appears next to the
                        // no-connection or fault text.
                        PelneTroIcon(
                            modifier = Modifier.size(MainTheme.dimens.spacing40),
                            icon = Icons.WIFI_SLASH,
                            color = MainTheme.colors.contentTertiary)
                    }
                } else {
                    // Without hub status, hasFault and showArmState are ignored, and a fixed hub
                    // message and a generic area icon are shown.
                    PelneTroLabelSmallText(text = stringResource(id = R.string.status_dashboard_hub_no_connection))
                    PelneTroIcon(
                        modifier = Modifier.size(MainTheme.dimens.spacing40),
                        icon = Icons.SECURITY_AREA,
                        color = MainTheme.colors.contentPrimary)
                }
            }
        }
    }
}

/**
 * This must be composable because stringResource reads resources from the composition. Only armed,
 * part-armed and unset have their own text. Any other state, such as UNINITIALISED, returns an
 * empty string, so the label renders blank.
 */
@Composable
fun getArmStateText(state: ArmState): String {
    return when(state) {
        ArmState.ARM_STATE_ARMED -> stringResource(id = R.string.status_dashboard_area_armed)
        ArmState.ARM_STATE_PART_ARM -> stringResource(id = R.string.status_dashboard_area_partially_arm)
        ArmState.ARM_STATE_UNSET -> stringResource(id = R.string.status_dashboard_area_unset)
        else -> ""
    }
}
