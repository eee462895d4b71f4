/*
 * Shows a non-cancelable alert asking for the runtime permissions that match a
 * PermissionCheckingType, and keeps raising it while any of them is missing. The composable holds
 * two remembered flags: whether a permission request has returned a result, and whether the dialog
 * is visible. Each time the lifecycle reaches RESUMED, the dialog is shown again if permissions
 * are still missing; once all are granted, it is hidden and onConfirm runs. The primary button
 * either launches the system request or, after a request came back with no rationale offered,
 * opens app settings. The secondary action hides the dialog and calls onDismiss.
 */
package com.brabefen.luna.ui.common

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import com.brabefen.luna.R
import com.brabefen.luna.ui.main.house.PermissionDelegate
import com.brabefen.luna.utils.Compatibility
import com.brabefen.luna.utils.openAppSettings
import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.MultiplePermissionsState
import com.google.accompanist.permissions.rememberMultiplePermissionsState
import com.pelnetro.design.composables.alerts.PelneTroAlert

@ExperimentalPermissionsApi
@Composable
fun PermissionChecking(
    permissionType: PermissionCheckingType,
    onConfirm: () -> Unit = ::noOpConfirm,
    onDismiss: () -> Unit = ::noOpDismiss,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Only the result callback writes this flag, and only to true, so after one answered request
    // it stays set for the life of this composition.
    val requestedPermission = remember { mutableStateOf(false) }
    val dialogVisible = remember { mutableStateOf(false) }

    val permissions = permissionsFor(context, permissionType)
    val permissionsState = rememberMultiplePermissionsState(permissions) {
        onPermissionsResult(requestedPermission, it)
    }

    // Already asked once and no rationale is offered: the user has denied for good, so send them to settings
    val requested = hasRequestedPermission(requestedPermission)
    // Trace: before any request, false && anything gives false, so a first launch never jumps to
    // settings. After a request returns while the rationale is offered, true && !true gives false.
    // After a request returns with no rationale, true && !false gives true.
    val permanentlyDenied = remember(requested, permissionsState.shouldShowRationale) {
        requested && !permissionsState.shouldShowRationale
    }

    // Keyed on Unit, so it starts once per composition. repeatOnLifecycle reruns the block on
    // every resume, so coming back from settings with permissions still missing shows the dialog
    // again.
    LaunchedEffect(Unit) {
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            if (!permissionsState.allPermissionsGranted) {
                setDialogVisible(dialogVisible, true)
            }
        }
    }

    // Runs on first composition and whenever the granted value changes. If everything is already
    // granted at entry, onConfirm fires at once without any dialog.
    LaunchedEffect(permissionsState.allPermissionsGranted) {
        if (permissionsState.allPermissionsGranted) {
            setDialogVisible(dialogVisible, false)
            onConfirm()
        }
    }

    if (isDialogVisible(dialogVisible)) {
        val titleText = permissionType.titleId?.let { stringResource(id = it) }
        val contentText = permissionType.contentId?.let { stringResource(id = it) }
        // The label and handleConfirmClick read the same permanentlyDenied value, so the button
        // text always matches the action it triggers.
        val confirmButton = if (permanentlyDenied) {
            stringResource(id = R.string.open_settings)
        } else {
            stringResource(id = R.string.ok)
        }
        val dismissButton = permissionType.secondaryButtonTextId?.let { stringResource(id = it) }

        PelneTroAlert(
            infoText = titleText,
            body = contentText,
            iconResId = permissionType.icon,
            isCancelable = false,
            primaryButtonText = confirmButton,
            secondaryButtonText = dismissButton,
            onPrimaryButtonClick = {
                handleConfirmClick(
                    permanentlyDenied = permanentlyDenied,
                    context = context,
                    permissionsState = permissionsState,
                    dialogVisible = dialogVisible
                )
            },
            onSecondaryButtonClick = {
                handleDismissClick(
                    onDismiss = onDismiss,
                    dialogVisible = dialogVisible
                )
            }
        )
    }
}

private fun permissionsFor(
    context: Context,
    type: PermissionCheckingType
): List<String> {
    // The list is rebuilt on each recomposition and fed to rememberMultiplePermissionsState. The
    // QR scan and both photo-taking types resolve to the same single camera permission.
    return when (type) {
        is PermissionCheckingType.CameraScanQR -> listOf(Compatibility.getCameraPermission())
        is PermissionCheckingType.TakePhoto, is PermissionCheckingType.TakeHousePhoto -> {
            listOf(Compatibility.getCameraPermission())
        }
        is PermissionCheckingType.WifiScanning -> {
            PermissionDelegate.wifiScanningPermissions(context)
        }
        is PermissionCheckingType.Bluetooth, is PermissionCheckingType.HomeBluetooth -> {
            PermissionDelegate.blePermissions(context)
        }
        is PermissionCheckingType.ChoosePhoto, is PermissionCheckingType.ChooseHousePhoto -> {
            Compatibility.getReadMediaImagePermissionList(context)
        }
    }
}

/**
 * The map is ignored because granted status is read from MultiplePermissionsState. Only the fact
 * that a result arrived feeds permanentlyDenied.
 */
private fun onPermissionsResult(
    requestedPermission: MutableState<Boolean>,
    @Suppress("UNUSED_PARAMETER") result: Map<String, Boolean>
) {
    setRequestedPermission(requestedPermission, true)
}

@OptIn(ExperimentalPermissionsApi::class)
private fun handleConfirmClick(
    permanentlyDenied: Boolean,
    context: Context,
    permissionsState: MultiplePermissionsState,
    dialogVisible: MutableState<Boolean>
) {
    // The dialog is hidden before either branch. It returns only through the RESUMED loop if
    // permissions are still missing afterwards.
    setDialogVisible(dialogVisible, false)
    if (permanentlyDenied) {
        openAppSettings(context)
    } else {
        permissionsState.launchMultiplePermissionRequest()
    }
}

private fun handleDismissClick(
    onDismiss: () -> Unit,
    dialogVisible: MutableState<Boolean>
) {
    setDialogVisible(dialogVisible, false)
    // The dialog is closed before onDismiss runs. It can reappear on the next resume, since
    // dismissing grants nothing.
    onDismiss()
}

/**
 * Default callbacks, so callers may omit onConfirm or onDismiss.
 */
private fun noOpConfirm() = Unit

private fun noOpDismiss() = Unit

private fun hasRequestedPermission(requestedPermission: MutableState<Boolean>) =
    requestedPermission.value

private fun setRequestedPermission(requestedPermission: MutableState<Boolean>, value: Boolean) {
    requestedPermission.value = value
}

private fun isDialogVisible(dialogVisible: MutableState<Boolean>): Boolean = dialogVisible.value

private fun setDialogVisible(dialogVisible: MutableState<Boolean>, visible: Boolean) {
    dialogVisible.value = visible
}
