package com.brabefen.luna.ui.setup.reskin

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R
import com.brabefen.luna.ui.common.ErrorScreen

/**
 * Shown when a setup step needs the network and the phone is offline: try again (onContinueClicked),
 * or close (onQuit).
 */
@Composable
fun ErrorValidatingSerialNumberScreenNoNetwork(
    modifier: Modifier = Modifier,
    onContinueClicked: () -> Unit,
    onQuit: () -> Unit,
) {
    ErrorScreen(
        modifier = modifier,
        title = stringResource(R.string.error_title_no_internet),
        message = stringResource(R.string.error_message_no_internet),
        showCloseButton = true,
        primaryButtonText = stringResource(R.string.common_try_again),
        showPrimaryButton = true,
        onPrimaryButtonClick = onContinueClicked,
        onClose = onQuit,
    )
}

/**
 * Shown when a setup step needs Bluetooth and it is off: try again once it is on (onContinueClicked),
 * or close (onQuit).
 */
@Composable
fun ErrorValidatingSerialNumberScreenNoBle(
    modifier: Modifier = Modifier,
    onContinueClicked: () -> Unit,
    onQuit: () -> Unit,
) {
    ErrorScreen(
        modifier = modifier,
        title = stringResource(R.string.bluetooth_title),
        message = stringResource(R.string.common_ble_disabled_error_message),
        showCloseButton = true,
        primaryButtonText = stringResource(R.string.common_try_again),
        showPrimaryButton = true,
        onPrimaryButtonClick = onContinueClicked,
        onClose = onQuit,
    )
}
