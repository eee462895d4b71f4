package com.brabefen.luna.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.runtime.Composable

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
