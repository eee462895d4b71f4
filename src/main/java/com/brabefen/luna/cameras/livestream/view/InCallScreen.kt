/*
 * Hosts the in-call screen. It remembers the RECORD_AUDIO permission state, a saveable flag that
 * marks whether a request has completed, and a flag for the settings dialog, then draws
 * InCallContent inside MainTheme. When the dialog flag is true, it also draws an alert dialog that
 * offers to open the app's Android settings. Each request result goes to onPermissionResult, which
 * on a grant toggles outgoing sound and restarts the stream, and always marks the permission as
 * requested. InCallContent reads that mark to choose between prompting and raising the dialog, and
 * every way out of the dialog clears its flag.
 */
package com.brabefen.luna.cameras.livestream.view

import android.Manifest
import android.content.Context
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.window.DialogProperties
import com.brabefen.luna.cameras.livestream.LiveStreamScreenModel
import com.brabefen.luna.cameras.livestream.LiveStreamState
import com.brabefen.luna.ui.main.doorbell.TextureViewRenderer
import com.brabefen.luna.utils.BrabeFenUtils
import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.rememberPermissionState
import com.pelnetro.design.composables.dialog.PelneTroAlertDialog
import com.pelnetro.design.theme.MainTheme
import com.pelnetro.design.theme.gray400

@OptIn(ExperimentalPermissionsApi::class)
@Composable
internal fun InCallScreen(
    screenState: LiveStreamState,
    screenModel: LiveStreamScreenModel,
    onToggleOutgoingSound: () -> Unit,
    onToggleIncomingSound: () -> Unit,
    onSurfaceAvailable: (TextureViewRenderer) -> Unit,
    onHangupClicked: () -> Unit,
    onUnlockDoorPressed: () -> Unit,
    onUnlatchButtonPressed: () -> Unit,
    onToggleVideoFit: () -> Unit,
    onRestartStream: () -> Unit,
) {
    val context = LocalContext.current
    // rememberSaveable keeps the flag across configuration changes, so rotating the device after a
    // refusal does not bring the system prompt back.
    val permissionRequested = rememberSaveable { createPermissionRequestedState() }
    // Keyed on both callbacks and the flag, so the result handler passed to
    // rememberPermissionState is rebuilt only when one of them changes.
    val permissionActions =
        remember(onRestartStream, onToggleOutgoingSound, permissionRequested) {
            { granted: Boolean -> onPermissionResult(onToggleOutgoingSound, onRestartStream, permissionRequested, granted) }
        }
    val audioPermissionState = rememberPermissionState(
        Manifest.permission.RECORD_AUDIO,
        onPermissionResult = permissionActions,
    )
    // Plain remember, unlike permissionRequested, so the dialog flag starts at false again
    // whenever this composable leaves composition and returns.
    val showPermissionDialog = remember { mutableStateOf(false) }

    if (showPermissionDialog.isSettingsDialogShown()) {
        PelneTroAlertDialog(
            modifier = Modifier.fillMaxWidth(),
            title = stringResource(2132085870),
            description = stringResource(2132085869),
            buttonPrimaryText = stringResource(2132082996),
            buttonSecondaryText = stringResource(2132082938),
            properties = DialogProperties(dismissOnClickOutside = true),
            onDismissRequest = { showPermissionDialog.dismissSettingsDialog() },
            onPrimaryButtonClick = remember(context) {
                {
                    // Clears the flag after launching settings, so the dialog is already gone when
                    // the user comes back to the call.
                    context.openAppSettingsAndDismiss(showPermissionDialog)
                }
            },
            onSecondaryButtonClick = { showPermissionDialog.closeSettingsDialog() },
        )
    }

    MainTheme {
        Surface(modifier = Modifier.fillMaxSize(), color = gray400) {
            InCallContent(
                screenState = screenState,
                screenModel = screenModel,
                permissionState = audioPermissionState,
                onToggleOutgoingSound = onToggleOutgoingSound,
                permissionRequested = permissionRequested,
                onToggleIncomingSound = onToggleIncomingSound,
                onSurfaceAvailable = onSurfaceAvailable,
                onUnlockDoorPressed = onUnlockDoorPressed,
                onUnlatchButtonPressed = onUnlatchButtonPressed,
                onHangupClicked = onHangupClicked,
                onToggleVideoFit = onToggleVideoFit,
                settingsDialogShown = showPermissionDialog,
            ).Content()
        }
    }
}

/**
 * Starts at false, which means no request result has been received yet.
 */
private fun createPermissionRequestedState(): MutableState<Boolean> = mutableStateOf(false)

private fun Context.openAppSettingsAndDismiss(showPermissionDialog: MutableState<Boolean>) {
    startActivity(BrabeFenUtils.getAppAndroidSettingsIntent())
    showPermissionDialog.closeSettingsDialog()
}

/**
 * Used for back presses and taps outside the dialog (dismissOnClickOutside is true).
 */
private fun MutableState<Boolean>.dismissSettingsDialog() {
    value = false
}

/**
 * Used by the secondary button and after settings is opened.
 */
private fun MutableState<Boolean>.closeSettingsDialog() {
    value = false
}

/**
 * Internal because InCallContent reads it to choose between asking again and showing the
 * dialog.
 */
internal fun MutableState<Boolean>.isPermissionRequested(): Boolean = value

private fun MutableState<Boolean>.setPermissionRequested(value: Boolean) {
    this.value = value
}

/**
 * Called with the outcome of each system prompt.
 */
private fun onPermissionResult(
    onToggleOutgoingSound: () -> Unit,
    onRestartStream: () -> Unit,
    permissionRequested: MutableState<Boolean>,
    permissionGranted: Boolean,
) {
    // For example, granted true toggles outgoing sound, then restarts the stream, then sets the
    // flag. Granted false only sets the flag, so the next tap with Denied status opens the dialog.
    if (permissionGranted) {
        onToggleOutgoingSound()
        onRestartStream()
    }
    // This is set on a grant too. It has no effect on later taps there, because a Granted status
    // skips the flag check in InCallContent.
    permissionRequested.setPermissionRequested(true)
}

/**
 * Read on each composition, and a true value puts the alert dialog into composition.
 */
private fun MutableState<Boolean>.isSettingsDialogShown(): Boolean = value

/**
 * Internal because InCallContent opens the dialog through it.
 */
internal fun MutableState<Boolean>.setSettingsDialogShown(value: Boolean) {
    // Writing true recomposes InCallScreen, which then shows the dialog.
    this.value = value
}
