/*
 * Turns a WifiSetupError into a full error screen with a close button and two actions. Every error
 * gets its message from messageOf and a Get help secondary button. For BridgeAlreadySetup the
 * primary button reads back to the homepage and calls onBackToHomepageClicked. For every other
 * error it reads try again and calls onTryAgainClicked. Closing calls onQuitClicked in every case.
 */
package com.brabefen.luna.ui.setup.setupWifi

import androidx.annotation.StringRes
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R
import com.brabefen.luna.ui.common.ErrorScreen

/**
 * Why the Wi-Fi setup stopped, with a way on: try again, get help, or quit. A bridge that is
 * already set up has nothing to try again; its way on is back to the homepage.
 */
@Composable
fun WifiSetupErrorScreen(
    error: WifiSetupError,
    onQuitClicked: () -> Unit,
    onTryAgainClicked: () -> Unit,
    onGetHelpClicked: () -> Unit,
    onBackToHomepageClicked: () -> Unit,
) {
    // Computed once, so the primary button's text and its callback are chosen by the same test.
    val alreadySetUp = error is WifiSetupError.BridgeAlreadySetup
    // The close, primary and secondary controls are all shown for every error.
    ErrorScreen(
        title = stringResource(R.string.generic_error_title),
        message = stringResource(messageOf(error)),
        showCloseButton = true,
        onClose = onQuitClicked,
        showPrimaryButton = true,
        primaryButtonText = stringResource(if (alreadySetUp) R.string.wifi_setup_error_back_to_homepage else R.string.try_again_button_label),
        onPrimaryButtonClick = if (alreadySetUp) onBackToHomepageClicked else onTryAgainClicked,
        showSecondaryButton = true,
        secondaryButtonText = stringResource(R.string.get_help),
        onSecondaryButtonClick = onGetHelpClicked,
    )
}

/**
 * The when has no else, so the error type must be sealed. Objects match by equality, while
 * DeviceUnableToComeOnline and SendCredentialsFailed match by type with is, so all their instances
 * share one message. A new subtype fails to compile until it is mapped here.
 */
@StringRes
private fun messageOf(error: WifiSetupError): Int = when (error) {
    WifiSetupError.LocationDisabled -> R.string.wifi_setup_error_location_disabled
    WifiSetupError.WifiDisabled -> R.string.wifi_setup_error_wifi_disabled
    WifiSetupError.SsidNotFound -> R.string.wifi_setup_error_ssid_not_found
    WifiSetupError.TestSignalFailed -> R.string.wifi_setup_error_test_signal_failed
    WifiSetupError.IncorrectCredentials -> R.string.wifi_setup_error_incorrect_credentials
    WifiSetupError.NetworkError -> R.string.wifi_setup_error_network
    WifiSetupError.ServerError -> R.string.wifi_setup_error_server
    WifiSetupError.CannotConnectToExistingBridge -> R.string.wifi_setup_error_cannot_connect_to_existing_bridge
    is WifiSetupError.DeviceUnableToComeOnline -> R.string.wifi_setup_error_device_unable_to_come_online
    WifiSetupError.BridgeAlreadySetup -> R.string.wifi_setup_error_bridge_already_setup
    WifiSetupError.BridgeOverrideSetup -> R.string.wifi_setup_error_bridge_override_setup
    WifiSetupError.Wifi5GHzNotSupported -> R.string.wifi_setup_error_5ghz_not_supported
    WifiSetupError.NoBluetoothConnection -> R.string.wifi_setup_error_no_bluetooth_connection
    WifiSetupError.ReachMaximumConnection -> R.string.wifi_setup_error_reach_maximum_connection
    WifiSetupError.UnknownError -> R.string.wifi_setup_error_unknown
    is WifiSetupError.SendCredentialsFailed -> R.string.wifi_setup_error_send_credentials_failed
}
