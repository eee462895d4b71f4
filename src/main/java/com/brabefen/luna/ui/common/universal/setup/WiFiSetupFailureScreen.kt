package com.brabefen.luna.ui.common.universal.setup

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.ui.common.ErrorScreen
import com.pelnetro.design.composables.dialog.PelneTroAlertDialog

/**
 * Screen displayed when WiFi setup fails.
 * Provides options to try again or get help.
 *
 * @param failureType The specific type of failure that occurred
 * @param onTryAgain Callback when user chooses to try again
 * @param onGetHelp Callback when user chooses to get help
 * @param onUserQuitAction Callback when user quits the WiFi setup
 * @param showRetryDialog Flag to decide whether to show a confirmation dialog before quitting or not
 * @param messageProvider Optional custom message provider for different failure types
 */
@Composable
fun WiFiSetupFailureScreen(
    failureType: WifiFailureType,
    onTryAgain: () -> Unit,
    onGetHelp: () -> Unit,
    showRetryDialog: Boolean = true,
    onUserQuitAction: () -> Unit,
    messageProvider: (@Composable (WifiFailureType) -> String?)? = null
) {
    // State to control dialog visibility
    var isDialogShown by remember { mutableStateOf(false) }

    if (isDialogShown) {
        // Only the negative button calls onUserQuitAction. Dismissing just hides the dialog and
        // leaves the user on this screen.
        PelneTroAlertDialog(
            title = stringResource(R.string.message_quit_wifi_setup_title),
            message = stringResource(R.string.message_quit_wifi_setup),
            rightButtonText = stringResource(R.string.sr_btn_try_again),
            leftButtonText = stringResource(R.string.sr_lbl_i_want_to_quit),
            onDismissRequest = { isDialogShown = false },
            onNegativeClick = onUserQuitAction
        )
    }

    // Get title, and message based on failure type
    val title = stringResource(R.string.lbl_wifi_setup_failed_title)

    // A supplied messageProvider replaces the whole mapping below. Any failure type not listed
    // falls to the generic requirements message.
    val message = messageProvider?.invoke(failureType) ?: when (failureType) {
        WifiFailureType.WIFI_SSID_NOT_FOUND ->
            stringResource(R.string.lbl_provide_wifi_name_password)

        WifiFailureType.WIFI_5GHZ_NOT_SUPPORTED ->
            stringResource(R.string.lbl_requires_2ghz_network)

        WifiFailureType.BATTERY_TOO_LOW ->
            stringResource(R.string.percent_battery_required_3007_percent_battery_charge)

        WifiFailureType.DEVICE_FAILED_TO_CONNECT ->
            stringResource(R.string.lbl_unable_connect_wly3007_device)

        else ->
            stringResource(R.string.lbl_unable_connect_device_make_sure_all_requirements_met)
    }

    // Retry and help map straight to the caller's callbacks, with no confirmation step.
    ErrorScreen(
        title = title,
        message = message,
        primaryButtonText = stringResource(R.string.lbl_setup_wifi_try_again),
        onTertiaryButton = {
            if (showRetryDialog){
                // onDebugClick is the quit path here. With showRetryDialog the user must confirm
                // first; otherwise the setup quits at once.
                isDialogShown = true
            } else {
                onUserQuitAction()
            }
        },
        onPrimaryButtonClick = onTryAgain,
        onSecondaryButtonClick = onGetHelp
    )
}
