package com.brabefen.luna.alarms.hub_setup

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R
import com.pelnetro.design.composables.alerts.PelneTroAlert

/** Asks whether to quit an alarm hub's setup: cancelling stays, quitting confirms. */
@Composable
fun QuitHubSetUpConfirmationDialog(
    onDismissClicked: () -> Unit,
    onConfirmClicked: () -> Unit,
) = PelneTroAlert(
    title = stringResource(R.string.quit_dialog_setup_hub),
    text = stringResource(R.string.quit_dialog_hub_setup_description),
    secondaryText = stringResource(R.string.dialog_cancel),
    onSecondaryClick = onDismissClicked,
    primaryText = stringResource(R.string.quit),
    onPrimaryClick = onConfirmClicked,
    onDismiss = onDismissClicked,
)
