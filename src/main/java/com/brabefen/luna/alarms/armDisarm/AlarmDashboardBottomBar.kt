/*
 * Picks the alarm dashboard's bottom-bar content from the view state. With no access it shows
 * nothing. While an alarm is active it shows a triggered-alarm alert. Otherwise it may show a
 * firmware-update banner. The access level sets the alarm wording and whether the banner can
 * appear at all.
 */
package com.brabefen.luna.alarms.armDisarm

import androidx.compose.foundation.clickable
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

import com.brabefen.luna.R
import com.brabefen.luna.alarms.armDisarm.AccessState.FULL_ACCESS
import com.brabefen.luna.alarms.armDisarm.AccessState.NO_ACCESS
import com.brabefen.luna.alarms.armDisarm.DashboardState.FirmwareUpdateInProgress
import com.brabefen.luna.ui.common.InformationalBanner
import com.brabefen.luna.ui.widgets.EventTriggeredAlert

@Composable
internal fun AlarmDashboardBottomBar(
    viewState: AlarmDashboardViewState,
    navigateToAlarmTriggered: () -> Unit,
    navigateToOtaUpdate: () -> Unit,
    showBanner: Boolean,
) {

    // With NO_ACCESS nothing is emitted, whatever the dashboard state or showBanner say.
    if (viewState.accessState != NO_ACCESS) {
        // The is-check smart-casts dashboardState, so alarmType can be read directly below.
        if (viewState.dashboardState is DashboardState.Alarm) {
            when (viewState.dashboardState.alarmType) {
                AlarmType.ALARM -> {
                    val alarmTriggeredText = stringResource(id = R.string.COMMON_ALARM)
                    // Only the plain alarm alert is clickable, and tapping it calls
                    // navigateToAlarmTriggered.
                    EventTriggeredAlert(
                        alarmTriggeredText,
                        Modifier.clickable { navigateToAlarmTriggered() },
                    )
                }
                AlarmType.PANIC_ALARM -> {
                    // FULL_ACCESS gets the panic wording, and any other level that passed the
                    // NO_ACCESS check gets the silent-panic wording.
                    val panicAlarmTriggeredText =
                        if (viewState.accessState == FULL_ACCESS) {
                            stringResource(id = R.string.PANEL_EVENT_ALARM_ACTIVATION_PANIC)
                        } else {
                            stringResource(id = R.string.PANEL_EVENT_ALARM_ACTIVATION_SILENT_PANIC)
                        }
                    EventTriggeredAlert(
                        panicAlarmTriggeredText,
                        isPanic = true,
                    )
                }
                AlarmType.FIRE_ALARM -> {
                    // Same access split as panic: FULL_ACCESS picks the FIRE_REQ_INST string,
                    // lesser access picks FIRE_REQ_NO_INST, and the alert is shown with isPanic =
                    // false.
                    val fireTriggeredText =
                        if (viewState.accessState == FULL_ACCESS) {
                            stringResource(id = R.string.PANEL_EVENT_ALARM_ACTIVATION_FIRE_REQ_INST)
                        } else {
                            stringResource(id = R.string.PANEL_EVENT_ALARM_ACTIVATION_FIRE_REQ_NO_INST)
                        }
                    EventTriggeredAlert(
                        fireTriggeredText,
                        isPanic = false,
                    )
                }
            }
        } else {
            if (showBanner) {
                // No banner appears while the state is FirmwareUpdateInProgress, even when
                // showBanner is true.
                if (viewState.dashboardState != FirmwareUpdateInProgress) {
                    // Only FULL_ACCESS users see the banner, whose button calls
                    // navigateToOtaUpdate.
                    if (viewState.accessState == FULL_ACCESS) {
                        val bannerTitle = stringResource(id = R.string.PANEL_EVENT_FIRMWARE_HEADER)
                        val bannerMessage = stringResource(id = R.string.PANEL_EVENT_FIRMWARE_BODY)

                        InformationalBanner(
                            title = bannerTitle,
                            description = bannerMessage,
                            buttonClick = navigateToOtaUpdate,
                        )
                    }
                }
            }
        }
    }
}
