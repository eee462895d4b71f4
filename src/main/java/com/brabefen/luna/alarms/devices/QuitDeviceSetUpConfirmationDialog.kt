package com.brabefen.luna.alarms.devices

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R
import com.pelnetro.design.composables.alerts.PelneTroAlert

/** Asks whether to quit a device's setup: cancelling stays, quitting confirms. */
@Composable
fun QuitDeviceSetUpConfirmationDialog(
    onDismissClicked: () -> Unit,
    onConfirmClicked: () -> Unit,
) = PelneTroAlert(
    text = stringResource(R.string.are_you_sure_you_want_to_quit_device_setup),
    secondaryText = stringResource(R.string.dialog_cancel),
    onSecondaryClick = onDismissClicked,
    primaryText = stringResource(R.string.quit),
    onPrimaryClick = onConfirmClicked,
    onDismiss = onDismissClicked,
)
