/*
 * Builds a PermissionResultLauncher for a list of permissions from either a Fragment or a
 * ComponentActivity. Both extensions pass the same arguments, so they differ only in the caller
 * and activity they hand over. The Fragment form uses itself as the result caller and its host
 * activity as the activity, while the activity form uses itself for both. When shouldShowRationale
 * is not given, it is computed at each call from isChinaApp() or
 * AppFeaturesModel.isPermissionOrderEnabled().
 */
@file:JvmName("PermissionResultLauncherKt")

package com.brabefen.luna.utils

import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultCallback
import androidx.fragment.app.Fragment
import com.brabefen.luna.model.intermediary.AppFeaturesModel

/**
 * requireActivity() throws if the fragment is not attached, so register while it has a host;
 * granted and showRationale default to no-ops here.
 */
fun Fragment.registerForPermissionResult(
    permission: List<String>,
    callback: ActivityResultCallback<Map<String, Boolean>>? = null,
    shouldShowRationale: Boolean = isChinaApp() || AppFeaturesModel.isPermissionOrderEnabled(),
    granted: () -> Unit = { },
    showRationale: () -> Unit = { },
    showGoToSettings: (() -> Unit)? = null
): PermissionResultLauncher {
    return PermissionResultLauncher(
        resultCaller = this,
        activity = requireActivity(),
        callback = callback,
        permission = permission,
        shouldShowRationale = shouldShowRationale,
        granted = granted,
        showRationale = showRationale,
        showGoToSettings = showGoToSettings
    )
}

/**
 * Unlike the Fragment form, granted and showRationale have no defaults and must be passed.
 */
fun ComponentActivity.registerForPermissionResult(
    permission: List<String>,
    callback: ActivityResultCallback<Map<String, Boolean>>? = null,
    shouldShowRationale: Boolean = isChinaApp() || AppFeaturesModel.isPermissionOrderEnabled(),
    granted: () -> Unit,
    showRationale: () -> Unit,
    showGoToSettings: (() -> Unit)? = null
): PermissionResultLauncher {
    return PermissionResultLauncher(
        resultCaller = this,
        activity = this,
        callback = callback,
        permission = permission,
        shouldShowRationale = shouldShowRationale,
        granted = granted,
        showRationale = showRationale,
        showGoToSettings = showGoToSettings
    )
}
