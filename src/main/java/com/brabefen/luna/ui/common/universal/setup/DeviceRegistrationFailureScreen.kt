/*
 * Shows the device-registration error screen, where the OK button opens a quit-confirmation dialog
 * instead of leaving at once. Dismissing the screen calls onTryAgain, and the optional secondary
 * button runs the caller's onPrimaryAction. One remembered flag controls the dialog: the button
 * sets it and the dialog's callbacks clear it.
 */
package com.brabefen.luna.ui.common.universal.setup

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R
import com.brabefen.luna.dialog.QuitConfirmationAlertDialog
import com.brabefen.luna.ui.common.ErrorScreen

@Composable
fun DeviceRegistrationFailureScreen(
    onTryAgain: () -> Unit,
    message: String? = null,
    showSecondaryAction: Boolean = false,
    onPrimaryAction: (() -> Unit)? = { },
    onUserQuitRegistration: () -> Unit,
) {
    // Remembered so the dialog's open state survives recomposition.
    val isQuitDialogOpen = remember { mutableStateOf(false) }

    // A null message falls back to the default body text, and a null onPrimaryAction becomes a
    // no-op.
    ErrorScreen(
        title = stringResource(R.string.title_device_registration_failed),
        message = message ?: stringResource(R.string.body_device_registration_failed),
        isVisible = false,
        showPrimaryButton = true,
        showSecondaryAction = showSecondaryAction,
        primaryAction = stringResource(R.string.btn_ok),
        secondaryButtonText = stringResource(R.string.btn_re_enter_credential),
        onPrimaryAction = { isQuitDialogOpen.value = true },
        onDismiss = onTryAgain,
        onSecondaryButtonClick = onPrimaryAction ?: {}
    )

    if (isQuitDialogOpen.value) {
        // On quit, the flag is cleared before onUserQuitRegistration runs, so the dialog closes
        // even if the caller keeps this screen shown.
        QuitConfirmationAlertDialog.Compose(
            QuitConfirmationAlertDialog.Type.QuitDeviceRegistration,
            onCancel = { isQuitDialogOpen.value = false },
            onQuit = {
                isQuitDialogOpen.value = false
                onUserQuitRegistration()
            }
        )
    }
}
