/*
 * Shows the owner's full-screen view when a panic or fire alarm has gone off. It draws a warning
 * icon, a message that picks the panic or fire text, and a disarm button that passes the fixed key
 * "ALL_AREAS" to the caller's disarmAlarm callback. The composable holds no state and reads the
 * view state again on each recomposition.
 */
package com.brabefen.luna.alarms.armDisarm

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

import com.pelnetro.design.composables.PelneTroIcon
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme

@Composable
fun AlarmDashboardPanicOrFireAlarmTriggeredForOwner(
    viewState: AlarmDashboardViewState,
    disarmAlarm: (String) -> Unit
) {
    // Any other dashboard state, including a fire alarm, gets the fire-alarm text below.
    val isPanic = viewState.dashboardState == DashboardState.Alarm(AlarmType.PANIC_ALARM)
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The weights 0.6, 0.5 and 0.4 split the leftover height in a ratio of 1.5 shares: 40
        // percent above the icon, a third before the button, and the rest below it.
        Spacer(modifier = Modifier.weight(0.6f))

        // Panic and fire alarms draw the same panic-button icon, and only the text differs.
        PelneTroIcon(
            modifier = Modifier
                .padding(bottom = MainTheme.dimens.spacing16)
                .size(MainTheme.dimens.spacing80),
            icon = Icons.PANIC_BUTTON,
            tint = MainTheme.colors.backgroundNegative
        )
        PelneTroParagraphMediumText(
            text = if (isPanic) stringResource(R.string.alarm_on_dashboard_widget_panick_alarm_triggered) else stringResource(
                R.string.alarm_on_dashboard_widget_fire_alarm_triggered
            )
        )

        Spacer(modifier = Modifier.weight(0.5f))
        // Disarm always sends "ALL_AREAS", whatever the areas are, and the add-sensors callback
        // here does nothing.
        ArmingButton(
            iconType = IconType.DISARM,
            iconState = viewState.systemIconSetState.disarm, updateArmState = { disarmAlarm("ALL_AREAS") },
            isSystemArmed = viewState.hasSensorsSetup, showAddSensorsDialog = { }, timerValue = viewState.armingProgress
        )
        Spacer(modifier = Modifier.weight(0.4f))
    }

}
