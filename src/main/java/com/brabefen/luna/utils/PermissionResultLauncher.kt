package com.brabefen.luna.utils

import android.app.Activity

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultCaller
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.MainThread
import androidx.core.app.ActivityOptionsCompat

import org.slf4j.LoggerFactory

/**
 * Both launchers are registered during construction. AndroidX requires this to happen before the
 * caller reaches STARTED, so create instances during activity or fragment initialisation.
 */
class PermissionResultLauncher(
    // launcher register to
    resultCaller: ActivityResultCaller,
    activity: Activity,
    val callback: ActivityResultCallback<Map<String, Boolean>>? = null,
    val permission: List<String>,
    private val shouldShowRationale: Boolean,
    private val granted: () -> Unit,
    private val showRationale: () -> Unit,
    // invoked when the permission is blocked and has to be granted from the settings
    private val showGoToSettings: (() -> Unit)? = null
) {

    companion object {
        private val LOG = LoggerFactory.getLogger(PermissionResultLauncher::class.simpleName)

        private fun handlePermissionResult(
            launcher: PermissionResultLauncher,
            activity: Activity,
            result: Map<String, Boolean>
        ) {
            LOG.debug("RequestPermission: ${launcher.permission}, grant result: $result")

            // A non-null callback replaces all of the handling below; granted, showRationale and
            // showGoToSettings are then never called from here.
            launcher.callback?.onActivityResult(result) ?: run {
                // granted() runs only when no entry in the result is false.
                if (result.entries.filter { !it.value }.isEmpty()) {
                    // all permission granted
                    launcher.granted()
                } else {
                    // a permission may not be asked again ("Don't Ask Again")
                    if (result.entries.filter { !it.value && !activity.shouldShowRequestPermissionRationale(it.key) }.isNotEmpty()) {
                        LOG.debug("permission deny and not ask")
                        // permission blocked
                        launcher.showGoToSettings?.invoke()
                    } else {
                        // permission deny and is allowed to ask again - show rationale
                        LOG.debug("permission deny and ask again")
                        launcher.showRationale.invoke()
                    }
                }
            }
        }

        private fun handleSettingsResult(
            launcher: PermissionResultLauncher,
            activity: Activity,
            result: ActivityResult
        ) {
            LOG.debug("StartActivityForResult: {}, result: {}", launcher.permission, result)
            // Returning from settings re-runs the checks with isFromSetting = true. A permission
            // that is still blocked then leads back to showGoToSettings instead of a new request.
            launcher.invoke(activity, true)
        }
    }

    /**
     * launch permission request
     */
    private val permissionLauncher = resultCaller.registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { result ->
        handlePermissionResult(this, activity, result)
    }

    /**
     * launch start setting activity for result
     */
    private val settingsLauncher = resultCaller.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        handleSettingsResult(this, activity, result)
    }

    fun contract(): ActivityResultContract<Array<String>, *> {
        return permissionLauncher.contract
    }

    /**
     * Branches are checked in order and the first match wins. The result is null only when the
     * settings branch is taken and showGoToSettings is null.
     */
    operator fun invoke(activity: Activity, isFromSetting: Boolean = false): Unit? {
        return when {
            // permission empty, should be always granted
            permission.isEmpty() -> granted()
            // check if all permission granted
            activity.arePermissionsGranted(permission.toTypedArray()) -> granted()
            // returned from permission setting and the permission is still blocked
            isFromSetting && !activity.shouldShowRequestPermissionsRationale(permission) -> showGoToSettings?.invoke()

            // Do not need to show rationale - just make a request
            !shouldShowRationale && !activity.shouldShowRequestPermissionsRationale(permission) -> launch()

            else -> showRationale.invoke()
        }
    }

    fun launch() {
        permissionLauncher.launch(permission.toTypedArray())
    }

    fun launchSettings() {
        settingsLauncher.launch(BrabeFenUtils.getAppAndroidSettingsIntent())
    }

    /**
     * Both launchers are released together. Keep them in step with the single registration in the
     * constructor.
     */
    @MainThread
    fun unregister() {
        permissionLauncher.unregister()
        settingsLauncher.unregister()
    }

    fun launch(options: ActivityOptionsCompat?) {
        permissionLauncher.launch(permission.toTypedArray(), options)
    }
}
