package com.brabefen.luna.utils

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.runtime.Composable
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import org.slf4j.Logger
import org.slf4j.LoggerFactory

private val LOG: Logger = LoggerFactory.getLogger("KtExtensions")

// Small extensions that stand apart from KtExtensions.kt, so that their callers do not wait on it.

val doNothing0: () -> Unit = {}
val doNothing0Composable: @Composable () -> Unit = {}

fun Context.openAppSettings() {
    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).also { settingsIntent ->
        settingsIntent.data = Uri.fromParts("package", packageName, null)
        startActivity(settingsIntent)
    }
}

/** The call form of [Context.openAppSettings]. */
@JvmName("openSettingsOfApp")
fun openAppSettings(context: Context) = context.openAppSettings()

inline fun Context.arePermissionsGranted(permissions: Array<String>) = permissions.all { perm -> PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(this, perm) }

/**
 * Returns true as soon as one of the [permissions] needs a rationale.
 */
fun Activity.shouldShowRequestPermissionsRationale(
    permissions: List<String>,
    log: Logger = LOG
): Boolean {
    // Stops at the first permission that needs a rationale, so later ones are neither queried nor
    // logged. An empty list gives false.
    for (permission in permissions) {
        val showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, permission)
        log.debug("$permission: ${if (showRationale) "show rationale" else "don't show rationale"}")
        if (showRationale) {
            return true
        }
    }
    return false
}
