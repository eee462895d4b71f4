/*
 * Builds the screen shown when a keypad firmware update fails, and picks its body text from the
 * failure type and the keypad's serial number. KeypadUpdateErrorScreen fills a shared ErrorScreen
 * with a fixed title and button labels. It hands the choice of body text to errorMessageResId. The
 * caller's flags decide whether each button is shown.
 */
package com.brabefen.luna.keypads.keypadUpdate.view

import androidx.annotation.StringRes
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.brabefen.ble2.FirmwareUpdateException
import com.brabefen.luna.R
import com.brabefen.luna.ui.common.ErrorScreen
import com.brabefen.luna.ui.setup.reskin.SerialNumberCollectorUtil

@Composable
fun KeypadUpdateErrorScreen(
    showTryAgain: Boolean,
    error: Throwable,
    keypadSerialNumber: String?,
    onTryAgain: () -> Unit,
    onUpdateLater: () -> Unit,
    onAnimatedEnd: () -> Unit,
    showUpdateLater: Boolean,
    onCloseIcon: () -> Unit,
) {
    // The secondary button shows only when showUpdateLater is true, and clicking it calls
    // onUpdateLater.
    ErrorScreen(
        title = stringResource(id = R.string.keypads_cant_download_update_title),
        body = stringResource(id = errorMessageResId(error, keypadSerialNumber)),
        buttonTitle = stringResource(id = R.string.keypads_cant_download_update_retry),
        primaryButtonText = stringResource(id = R.string.keypads_cant_download_update_continue),
        showPrimaryButton = showTryAgain,
        showSecondaryButton = showUpdateLater,
        onCloseIcon = onCloseIcon,
        onTryAgain = onTryAgain,
        onSecondaryButtonClick = onUpdateLater,
    )
}

@StringRes
fun errorMessageResId(error: Throwable, keypadSerialNumber: String?): Int {
    var message = R.string.keypads_cant_download_update_body
    // A null serial skips the Mercury check and falls into the else branch, so it gets the full
    // set of specific messages.
    if (keypadSerialNumber != null && SerialNumberCollectorUtil.isMercuryKeypad(keypadSerialNumber)) {
        // Mercury keypads only get a specific message for a missing BLE connection
        if (error is FirmwareUpdateException.NoBleConnection) {
            message = R.string.keypads_ble_connection_error
        }
    } else {
        // The checks run in order and the first matching type wins. Any other exception keeps the
        // generic body text.
        if (error is FirmwareUpdateException.CheckUpdateFailure) {
            message = R.string.keypads_cant_download_update_check_error
        } else if (error is FirmwareUpdateException.IoFailure) {
            message = R.string.keypads_cant_download_update_io_error
        } else if (error is FirmwareUpdateException.InsufficientBatteryLevel) {
            message = R.string.keypads_download_update_battery
        } else if (error is FirmwareUpdateException.NoBleConnection) {
            message = R.string.keypads_ble_connection_error
        }
    }
    return message
}
