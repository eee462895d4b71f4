/*
 * Runs the location-permission step of Wi-Fi setup. The primary button checks coarse and fine
 * location and either continues at once or sets a pending flag, which a LaunchedEffect turns into
 * a system permission request. The launcher callback records whether every permission was granted.
 * A grant triggers onContinue through a second effect, while a denial opens a dialog that can open
 * the app's Android settings. The secondary button hands off to onEnterManually, and back
 * navigation is passed straight through.
 */
package com.brabefen.luna.cameras.onboarding.screens

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R
import com.brabefen.luna.cameras.areAllPermissionsGranted
import com.brabefen.luna.ui.common.DynamicButtonDynamicBodyScreen
import com.brabefen.luna.utils.BrabeFenUtils
import com.pelnetro.design.composables.dialog.PelneTroAlertDialog

@Composable
fun WifiSetupPermissionsScreen(
    onDismiss: () -> Unit,
    onContinue: () -> Unit,
    onNavigateBack: () -> Unit,
    onEnterManually: () -> Unit,
) {
    // The context is used both for the permission check in the primary button and for starting the
    // settings activity from the denied dialog.
    val context = LocalContext.current
    // Both location permissions are checked and requested together, so the step counts as granted
    // only when each one is.
    val permissions = arrayOf(
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_FINE_LOCATION,
    )
    // These flags are remembered across recompositions, so the effects below react to changes in
    // their values rather than running on every recomposition.
    var showPermissionDeniedDialog by remember { mutableStateOf(false) }
    var requestPermissionsPending by remember { mutableStateOf(false) }
    var showSettingsFallbackDialog by remember { mutableStateOf(false) }
    var permissionsGranted by remember { mutableStateOf(false) }

    val permissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestMultiplePermissions(),
    ) { grants ->
        permissionsGranted = grants.all { it.value }
        showPermissionDeniedDialog = !permissionsGranted
    }

    // Continue once the permission request reports that everything was granted
    LaunchedEffect(permissionsGranted) {
        if (permissionsGranted) {
            onContinue()
        }
    }

    // Launch the permission request whenever pending becomes true
    LaunchedEffect(requestPermissionsPending) {
        if (requestPermissionsPending) {
            // Launching from the effect means the request starts once when the flag changes to
            // true, not on every recomposition.
            permissionLauncher.launch(permissions)
        }
    }

    if (showPermissionDeniedDialog) {
        // Dismissing resets the pending flag, so a later Continue press flips it back to true and
        // asks again; confirming only opens settings and leaves the dialog showing.
        PelneTroAlertDialog(
            title = stringResource(id = R.string.app_permission_denied_title),
            text = stringResource(id = R.string.app_permission_denied_text),
            confirmButtonText = stringResource(id = R.string.app_android_settings),
            dismissButtonText = stringResource(id = R.string.all_cancel),
            onDismiss = { showPermissionDeniedDialog = false; requestPermissionsPending = false },
            onConfirm = { context.startActivity(BrabeFenUtils.getAppAndroidSettingsIntent()) },
        )
    }

    if (showSettingsFallbackDialog) {
        PelneTroAlertDialog(
            title = stringResource(id = R.string.ep_provisioning_wifi_setup_exit_title),
            text = stringResource(id = R.string.ep_provisioning_wifi_setup_exit_text),
            confirmButtonText = stringResource(id = R.string.all_ok),
            dismissButtonText = stringResource(id = R.string.all_back),
            onDismiss = { showSettingsFallbackDialog = false },
            onConfirm = { showSettingsFallbackDialog = false; showPermissionDeniedDialog = false; onDismiss() },
        )
    }

    // Continue checks the current grants first, so if access was already given, for example in
    // settings, onContinue runs with no request; otherwise the pending flag starts the request.
    DynamicButtonDynamicBodyScreen(
        title = stringResource(id = R.string.ep_provisioning_location_permissions_title),
        primaryButtonText = stringResource(id = R.string.all_continue),
        secondaryButtonText = stringResource(id = R.string.ep_provisioning_wifi_setup_open_settings),
        onNavigateBack = onNavigateBack,
        onPrimaryButton = {
            val allGranted = areAllPermissionsGranted(context, permissions)
            requestPermissionsPending = !allGranted
            if (allGranted) onContinue()
        },
        onSecondaryButton = onEnterManually,
    ) {
        Text(text = stringResource(id = R.string.ep_provisioning_wifi_setup_coarse_location_permission_description))
    }
}
