package com.brabefen.luna.utils

import android.annotation.SuppressLint
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import androidx.activity.result.ActivityResultLauncher

/**
 * Asks the user to exempt the app from battery optimisation, so background work such as
 * auto-unlock keeps running; nothing happens when the app is exempt already. With a [launcher]
 * the settings screen reports back to it.
 */
@SuppressLint("BatteryLife")
@JvmOverloads
fun Context.requestIgnoreBatteryOptimization(launcher: ActivityResultLauncher<Intent>? = null) {
    val power = getSystemService(Context.POWER_SERVICE) as PowerManager
    if (power.isIgnoringBatteryOptimizations(packageName)) return
    val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:$packageName"))
    if (launcher != null) {
        launcher.launch(intent)
    } else {
        startActivity(intent)
    }
}

/** The system's notification manager. */
fun getNotificationManager(context: Context): NotificationManager =
    context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
