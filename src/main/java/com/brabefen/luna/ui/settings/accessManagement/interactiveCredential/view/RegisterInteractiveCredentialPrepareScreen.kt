/*
 * Renders the prepare step of interactive credential registration through the shared base screen,
 * with instruction text and image chosen for the credential type. For PALM credentials only, the
 * connect action is gated on a Bluetooth-related runtime permission. Confirming either shows a
 * rationale dialog or hides it and calls viewModel.connectLock. The dialog's OK opens this app's
 * system settings page instead of launching a permission request. The lifecycle-aware effect
 * receives onBluetoothInit, which checks the permission again and updates the dialog flag.
 */
package com.brabefen.luna.ui.settings.accessManagement.interactiveCredential.view

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R
import com.brabefen.luna.model.credential.CredentialType
import com.brabefen.luna.ui.common.DisposableEffectWithLifecycle
import com.brabefen.luna.ui.settings.accessManagement.interactiveCredential.model.getPrepareResData
import com.brabefen.luna.ui.settings.accessManagement.interactiveCredential.viewmodel.RegisterInteractiveCredentialViewModel
import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.isGranted
import com.google.accompanist.permissions.rememberPermissionState
import com.pelnetro.design.composables.dialog.PelneTroAlertDialog

@OptIn(ExperimentalPermissionsApi::class)
@Composable
fun RegisterInteractiveCredentialPrepareScreen(
    viewModel: RegisterInteractiveCredentialViewModel,
    backOnClick: () -> Unit = {},
    credentialType: CredentialType,
) {
    val context = LocalContext.current
    val detail = getPrepareResData(credentialType)
    // Below Android 12 (API 31), Bluetooth access relies on fine location permission, and from
    // Android 12 on BLUETOOTH_CONNECT is the runtime permission. For example, on API 30 the state
    // tracks ACCESS_FINE_LOCATION.
    val permissionSource =
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) Manifest.permission.ACCESS_FINE_LOCATION
        else Manifest.permission.BLUETOOTH_CONNECT
    val permission = rememberPermissionState(permissionSource)
    val showRationale = remember { mutableStateOf(false) }

    // Assigns the flag instead of only setting it to true, so a permission granted in settings
    // hides a still-open dialog when this runs again. Non-PALM types always clear it.
    val onBluetoothInit = {
        // check bluetooth permission
        showRationale.value = credentialType == CredentialType.PALM && !permission.status.isGranted
    }

    // A PALM credential without the permission only shows the dialog and never reaches
    // connectLock. Any other credential type connects whatever the permission state.
    var consentAndConfirm = {
        if (credentialType == CredentialType.PALM && !permission.status.isGranted) {
            showRationale.value = true
        } else {
            showRationale.value = false
            viewModel.connectLock()
        }
    }

    if (showRationale.value) {
        // Every exit path clears the flag first. The positive action builds a package URI from
        // this app's package name so settings open on its details page.
        PelneTroAlertDialog(
            title = stringResource(R.string.bluetooth_permissions_needed),
            text = stringResource(id = R.string.permission_required_sub_para),
            rightButtonText = stringResource(id = R.string.dialog_ok_btn),
            leftButtonText = stringResource(id = R.string.cancel),
            onLeftClick = { showRationale.value = false },
            onPositiveAction = {
                showRationale.value = false
                val intent =
                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                val uri = Uri.fromParts("package", context.packageName, null)
                intent.data = uri
                context.startActivity(intent)

            },
            onDismiss = {
                showRationale.value = false
            },
        )
    }

    // Observe Bluetooth Init
    DisposableEffectWithLifecycle(
        onBluetoothInit = onBluetoothInit
    )

    // Unlike the guide screen, this passes isVisible = false and no onClick, so the base screen's
    // confirmation dialog stays hidden here.
    RegisterInteractiveCredentialBaseScreen(
        isDialogVisible = true,
        backOnClick = backOnClick,
        isFinish = false,
        instruction = stringResource(id = detail.contentMsg),
        id = detail.image,
        isVisible = false,
        consentAndConfirm = consentAndConfirm,
        model = viewModel,
        credentialType = credentialType
    )
}
