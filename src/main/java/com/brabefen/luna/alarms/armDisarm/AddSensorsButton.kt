package com.brabefen.luna.alarms.armDisarm

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R
import com.pelnetro.design.composables.button.PelneTroSecondaryButton
import com.pelnetro.design.theme.MainTheme

/**
 * Adds the first sensors of an alarm that has none. An armed alarm must be disarmed first, so
 * then the disarm dialog opens instead of the device setup.
 */
@Composable
fun AddSensorsButton(
    getIsAlarmArmed: () -> Boolean,
    showDisarmAlarmDialog: () -> Unit,
    startDeviceSetupActivity: () -> Unit,
) {
    PelneTroSecondaryButton(
        modifier = Modifier
            .fillMaxWidth()
            .padding(MainTheme.dimens.spacing16),
        text = stringResource(R.string.pelneTro_alarm_dashboard_sensors_dialog_title),
        onClick = {
            if (getIsAlarmArmed()) showDisarmAlarmDialog() else startDeviceSetupActivity()
        },
    )
}
