/*
 * Draws the permission request screen and its quit confirmation from state owned by
 * NearbyDevicesPermissionRequestActivity. The rationale flag decides how PermissionRequestScreen
 * is shown. Its button either opens app settings or relaunches the request for the permissions
 * still missing. Exit only raises the quit flag, and that flag decides whether the confirmation
 * dialog is drawn.
 */
package com.brabefen.luna.keypads.permission

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.brabefen.luna.dialog.QuitConfirmationAlertDialog
import com.brabefen.luna.keypads.permission.NearbyDevicesPermissionRequestActivity.Companion.logger
import com.brabefen.luna.model.SetupResourcesResponse
import com.brabefen.luna.utils.openAppSettings

@Composable
internal fun PermissionScreenContent(
    setupResources: SetupResourcesResponse,
    activity: NearbyDevicesPermissionRequestActivity,
    permissionLauncher: ManagedActivityResultLauncher<Array<String>, @JvmSuppressWildcards Map<String, Boolean>>,
    showRationaleFlag: MutableState<Boolean>,
    permissionsNotGranted: SnapshotStateList<String>,
    isQuitVisibleFlag: MutableState<Boolean>
) {
    val textProvider = LocationPermissionTextProvider()
    PermissionRequestScreen(
        permissionTextProvider = textProvider,
        showRationale = NearbyDevicesPermissionRequestActivity.readFlag(showRationaleFlag),
        subtitle = null,
        onButtonClick = { openSettings ->
            if (openSettings) {
                logger.info("opening app settings")
                activity.openAppSettings()
            } else {
                logger.info("Requesting permissions ${permissionsNotGranted.joinToString(",")}")
                // The list is read at click time, so permissions granted since the last request
                // are not asked for again.
                permissionLauncher.launch(permissionsNotGranted.toTypedArray())
            }
        },
        onExitClick = {
            logger.debug("User is trying to exit")
            NearbyDevicesPermissionRequestActivity.setQuitDialogVisible(isQuitVisibleFlag, true)
        }
    )

    // The dialog stays drawn while the flag is true; cancelling clears the flag, and confirming
    // ends the activity with the quit result.
    if (NearbyDevicesPermissionRequestActivity.isQuitDialogVisible(isQuitVisibleFlag)) {
        QuitConfirmationAlertDialog.Compose(
            type = QuitConfirmationAlertDialog.Type.QuitDeviceSetup,
            onCancel = {
                logger.debug("Quit dialog canceled")
                NearbyDevicesPermissionRequestActivity.setQuitDialogVisible(isQuitVisibleFlag, false)
            },
            onQuit = {
                logger.debug("Quit dialog confirmed.")
                activity.finishWithQuit()
            }
        )
    }
}
