package com.brabefen.luna.ui.settings.keypad.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R
import com.pelnetro.design.composables.dialog.PelneTroAlertDialog

/**
 * The lock could not be reached: try again or close. Callers name the lock [lockName] or [keypadName], and the
 * button that tries again [onScanAgain] or [onPositiveButton].
 */
@Composable
fun BleConnectionFailedDialog(
    lockName: String? = null,
    keypadName: String? = null,
    onScanAgain: (() -> Unit)? = null,
    onPositiveButton: (() -> Unit)? = null,
    onDismiss: () -> Unit,
) {
    PelneTroAlertDialog(
        title = stringResource(R.string.bluetooth_error),
        text = stringResource(R.string.keypad_ble_connection_failed_message, lockName ?: keypadName.orEmpty()),
        confirmText = stringResource(R.string.try_again),
        dismissText = stringResource(R.string.common_cancel),
        onConfirm = onScanAgain ?: onPositiveButton ?: {},
        onDismiss = onDismiss,
    )
}
