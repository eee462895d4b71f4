/*
 * Runs a Compose screen that requests the nearby-devices permissions listed by Compatibility and
 * reports the outcome to the caller as a setup result. onCreate reads the SetupResourcesResponse
 * extra that createIntent puts in, then draws DrawScreen; without that extra the activity quits.
 * DrawScreen keeps a state list of the permissions still missing. Launcher results and each resume
 * shrink that list, and the activity finishes with success once it is empty. A rationale flag, set
 * from each launcher result, and a quit-dialog flag are passed to PermissionScreenContent, which
 * can relaunch the request, open app settings or quit.
 */
package com.brabefen.luna.keypads.permission

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.toMutableStateList
import com.brabefen.luna.framework.BaseActivity
import com.brabefen.luna.keypads.IKeypadSetup
import com.brabefen.luna.model.SetupResourcesResponse
import com.brabefen.luna.ui.common.DisposableEffectWithLifecycle
import com.brabefen.luna.utils.Compatibility
import com.brabefen.luna.utils.isPermissionGranted
import com.brabefen.luna.utils.shouldShowRequestPermissionsRationale
import com.pelnetro.design.theme.MainTheme
import org.slf4j.LoggerFactory

class NearbyDevicesPermissionRequestActivity : BaseActivity(), IKeypadSetup {

    companion object {
        internal val logger = LoggerFactory.getLogger(NearbyDevicesPermissionRequestActivity::class.java.simpleName)
        /**
         * Copied once from Compatibility's array into a list held by the companion, so every
         * instance shares it; DrawScreen only filters it into its own state list.
         */
        private val requiredPermissions = Compatibility.requiredNearbyDevicesPermissionsArray.toMutableList()

        private inline fun onPermissionsResult(
            permissionsNotGranted: SnapshotStateList<String>,
            activity: NearbyDevicesPermissionRequestActivity,
            showRationale: MutableState<Boolean>,
            result: Map<String, @JvmSuppressWildcards Boolean>
        ) {
            // Each entry is one requested permission and whether it was granted. Only granted ones
            // leave the list, so a denied permission stays for the next request. Example: list [A,
            // B] and result {A=true, B=false} leave [B], so the activity stays open and the
            // rationale flag is updated.
            result.forEach { (permission, value) ->
                if (value) {
                    logger.info("permission $permission is granted")
                    permissionsNotGranted.remove(permission)
                } else {
                    logger.info("permission $permission is not granted")
                }
            }
            if (permissionsNotGranted.isEmpty()) {
                logger.info("All permissions granted to proceed with device setup")
                activity.finishWithSuccess()
            } else {
                // With permissions still missing, showRationale is set to the opposite of what
                // shouldShowRequestPermissionsRationale returns for them; PermissionScreenContent
                // passes this value on as showRationale.
                if (activity.shouldShowRequestPermissionsRationale(permissionsNotGranted, logger)) {
                    showRationale.value = false
                } else {
                    showRationale.value = true
                }
            }
        }

        private inline fun launchPermissionRequest(
            permissionLauncher: ManagedActivityResultLauncher<Array<String>, @JvmSuppressWildcards Map<String, Boolean>>,
            permissionsNotGranted: SnapshotStateList<String>,
        ) {
            // The request covers only the permissions still missing, not the whole required list.
            permissionLauncher.launch(permissionsNotGranted.toTypedArray())
        }

        /**
         * Runs on each resume, so permissions granted outside this screen, for example in the app
         * settings, are dropped; if none remain, the activity finishes with success.
         */
        private fun removeGrantedPermissions(permissionsNotGranted: SnapshotStateList<String>, activity: NearbyDevicesPermissionRequestActivity) {
            permissionsNotGranted.removeIf { permission ->
                activity.isPermissionGranted(permission)
            }
            if (permissionsNotGranted.isEmpty()) {
                activity.finishWithSuccess()
            }
        }

        internal fun readFlag(flag: MutableState<Boolean>): Boolean = flag.value

        internal fun isQuitDialogVisible(isQuitVisibleFlag: MutableState<Boolean>) = isQuitVisibleFlag.value

        internal fun setQuitDialogVisible(isQuitVisibleFlag: MutableState<Boolean>, visible: Boolean) {
            isQuitVisibleFlag.value = visible
        }

        /**
         * The extra key must match the one onCreate reads, or the activity quits as soon as it
         * starts.
         */
        fun createIntent(context: Context, setupResourcesResponse: SetupResourcesResponse): Intent {
            return Intent(context, NearbyDevicesPermissionRequestActivity::class.java)
                .putExtra("Setup_Resource_Response", setupResourcesResponse)
        }
    }

    @Composable
    fun DrawScreen(setupResources: SetupResourcesResponse) {
        // Remembered, so the filter runs only on the first composition; because it is a snapshot
        // list, later removals recompose the screen.
        val permissionsNotGranted = remember {
            requiredPermissions.filter { permission ->
                !isPermissionGranted(permission)
            }.toMutableStateList()
        }

        // If every permission is already granted, finish at once and skip building the launcher
        // and the UI.
        if (permissionsNotGranted.isEmpty()) {
            finishWithSuccess()
            return
        }
        logger.debug("Permissions not granted (${permissionsNotGranted.size}) = ${permissionsNotGranted.joinToString(",")}")
        val isQuitVisibleFlag = remember { mutableStateOf(false) }

        // Drop permissions that have been granted in the meantime
        DisposableEffectWithLifecycle(onResume = {
            removeGrantedPermissions(permissionsNotGranted, this)
        })

        val showRationaleFlag = remember { mutableStateOf(false) }

        // Results go to onPermissionsResult together with the same list and flag this screen
        // reads, so the UI follows each result.
        val permissionLauncher = rememberLauncherForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
        ) { permissionResults ->
            onPermissionsResult(
                permissionsNotGranted,
                this,
                showRationaleFlag,
                permissionResults
            )
        }

        // The request starts automatically, through the onCreate lifecycle callback, only when no
        // rationale is due; otherwise the user starts it from the screen's button.
        if (!shouldShowRequestPermissionsRationale(permissionsNotGranted, logger)) {
            DisposableEffectWithLifecycle(onCreate = {
                launchPermissionRequest(
                    permissionLauncher,
                    permissionsNotGranted
                )
            })
        }

        MainTheme(false) {
                PermissionScreenContent(setupResources, this, permissionLauncher, showRationaleFlag, permissionsNotGranted, isQuitVisibleFlag)
        }
    }

    fun finishWithQuit() {
        // The result is set before finish, so the caller receives RESULT_QUIT with the QUIT
        // command.
        setResult(IKeypadSetup.RESULT_QUIT, Intent().setSetupResultCommand(IKeypadSetup.KeypadSetupResultCommand.QUIT))
        finish()
    }

    private fun finishWithSuccess() {
        logger.info("All permissions granted")
        // RESULT_OK with CONTINUE_SETUP tells the caller to go on with setup; the result handler,
        // the resume check and DrawScreen all end here once nothing is missing.
        setResult(RESULT_OK, Intent().setSetupResultCommand(IKeypadSetup.KeypadSetupResultCommand.CONTINUE_SETUP))
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A null intent, missing extras or a missing parcel all fall through to the run branch,
        // which logs an error and quits instead of drawing.
        intent?.extras
            ?.let { Compatibility.getParcelableCompat(it, "Setup_Resource_Response", SetupResourcesResponse::class.java) }?.let {
                setContent {
                    DrawScreen(it)
                }
            } ?: run {
            logger.error("Failed to find setup resources")
            finishWithQuit()
        }
    }
}
