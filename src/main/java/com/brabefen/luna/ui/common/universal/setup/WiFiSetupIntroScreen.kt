/*
 * Draws the first Wi-Fi setup page and hands each of its controls to a caller callback; it keeps
 * no state of its own. The back gesture, the top bar's arrow and close mark, the continue button
 * and the manual-entry button each call one callback, so the caller decides where the flow goes.
 * Whether the permission dialog shows is the caller's flag. Every dialog button reports it closed
 * through onDismissPermissionDialog(false), which leaves clearing the flag to the caller.
 */
package com.brabefen.luna.ui.common.universal.setup

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.button.PelneTroDoubleButtonDock
import com.pelnetro.design.composables.button.PelneTroPrimaryButton
import com.pelnetro.design.composables.button.PelneTroTertiaryButton
import com.pelnetro.design.composables.dialog.PelneTroAlertDialog
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme

/**
 * The start of a device's Wi-Fi setup: go on to the networks in range, or type a network by hand.
 * A setup that needs the location permission first shows why in a dialog whose confirmation asks
 * for it (onOpenSettings).
 */
@Composable
fun WiFiSetupIntroScreen(
    onCancelWifi: () -> Unit,
    onOpenSettings: () -> Unit,
    onInternetConnected: () -> Unit,
    onNavigateBack: () -> Unit,
    onNoOptionsFound: () -> Unit,
    showPermissionDialog: Boolean = false,
    onDismissPermissionDialog: (Boolean) -> Unit = {},
) {
    // The system back gesture goes to the same callback as the top bar's arrow, so both leave the
    // page the same way.
    BackHandler(onBack = onNavigateBack)
    Scaffold(
        topBar = {
            PelneTroTopBar(
                title = stringResource(R.string.prewifi_setup_intro_title),
                navIcon = Icons.ARROW_LEFT.resId,
                onNavClick = onNavigateBack,
                trailingIcon = Icons.XMARK.resId,
                onTrailingClick = onCancelWifi,
            )
        },
        bottomBar = {
            PelneTroDoubleButtonDock(
                primaryButton = { PelneTroPrimaryButton(text = stringResource(R.string.common_button_text_continue), onClick = onInternetConnected) },
                secondaryButton = { PelneTroTertiaryButton(text = stringResource(R.string.enter_manually), onClick = onNoOptionsFound) },
            )
        },
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize().padding(MainTheme.dimens.spacing16)) {
            PelneTroParagraphMediumText(text = stringResource(R.string.wifi_setup_intro_message))
        }
    }
    // The dialog is composed beside the Scaffold, not inside it. Both buttons report false first,
    // and Allow then calls onOpenSettings, so the caller can hide the dialog before leaving for
    // the settings.
    if (showPermissionDialog) {
        PelneTroAlertDialog(
            title = stringResource(R.string.generic_permission_required),
            text = stringResource(R.string.wifi_setup_intro_permission_message),
            rightButtonText = stringResource(R.string.generic_allow),
            leftButtonText = stringResource(R.string.cancel_text),
            onLeftClick = { onDismissPermissionDialog(false) },
            onRightClick = {
                onDismissPermissionDialog(false)
                onOpenSettings()
            },
        )
    }
}
