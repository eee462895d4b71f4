package com.brabefen.luna.autounlock

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.brabefen.luna.R
import com.brabefen.luna.system.LunaConfig
import com.brabefen.luna.system.notifications.ChannelManager

/**
 * Auto-Unlock helpers shared by the job, the services and the screens: debug notifications, the
 * battery-optimization and Android 10 background-location checks, and the flag that records why
 * Auto-Unlock was turned off.
 */
object AuAux {

    private const val PREFS = "com.august.luna.autounlock.SHARED_PREFERENCES"
    private const val KEY_ANDROID10_WARNED = "ANDROID10_PERMISSION_WARNED"
    private const val KEY_AUTO_DISABLED = "AUTO_DISABLED_REASON"
    private const val KEY_STOP_BY_SELF = "AUTO_UNLOCK_STOP_BY_SELF"

    /** Debug notifications take ids from here upwards; callers pre-increment it for each one. */
    private const val FIRST_DEBUG_NOTIFICATION_ID = 7000

    @JvmField
    var debugNotifId: Int = FIRST_DEBUG_NOTIFICATION_ID

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Posts a developer notification; shown only while Auto-Unlock debugging is on. */
    @JvmStatic
    fun showNotification(context: Context, text: String, id: Int) {
        if (!LunaConfig.getConfig().isDebuggingAutoUnlock()) return
        val notification = NotificationCompat.Builder(
            context, ChannelManager.getChannelId(ChannelManager.ChannelType.AU_DEV_DEBUG)
        )
            .setSmallIcon(R.drawable.ic_notification_icon)
            .setContentTitle("Auto-Unlock")
            .setContentText(text)
            .setWhen(System.currentTimeMillis())
            .setShowWhen(true)
            .build()
        context.getSystemService(NotificationManager::class.java)?.notify(id, notification)
    }

    @JvmStatic
    fun showDebugNotification(context: Context, text: String, id: Int) = showNotification(context, text, id)

    /** Starts a new run of debug notifications. */
    @JvmStatic
    fun initDebugNotifications(context: Context) {
        debugNotifId = FIRST_DEBUG_NOTIFICATION_ID
    }

    /** Removes the debug notifications posted so far. */
    @JvmStatic
    fun clearDebugNotifications(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        for (id in FIRST_DEBUG_NOTIFICATION_ID..debugNotifId) {
            manager.cancel(id)
        }
        debugNotifId = FIRST_DEBUG_NOTIFICATION_ID
    }

    /** Battery optimization can hold back Auto-Unlock from Android 6 on. */
    @JvmStatic
    fun needCheckBatteryOptimization(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M

    /** True when the app is still battery-optimized, so the user must be asked to exempt it. */
    @JvmStatic
    fun turnOnBatteryOptimization(context: Context): Boolean {
        if (!needCheckBatteryOptimization()) return false
        val powerManager = context.getSystemService(PowerManager::class.java) ?: return false
        return !powerManager.isIgnoringBatteryOptimizations(context.packageName)
    }

    /** From Android 10, Auto-Unlock needs "allow all the time" location; warn once when it is missing. */
    @JvmStatic
    fun needsAndroid10PermissionWarning(context: Context): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return false
        if (prefs(context).getBoolean(KEY_ANDROID10_WARNED, false)) return false
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) !=
            PackageManager.PERMISSION_GRANTED
    }

    @JvmStatic
    fun setAndroid10PermissionWarned(context: Context, warned: Boolean) {
        prefs(context).edit().putBoolean(KEY_ANDROID10_WARNED, warned).apply()
    }

    /** Records why Auto-Unlock stopped working; null clears it. */
    @JvmStatic
    fun setAutoDisabledFlag(context: Context, reason: String?) {
        prefs(context).edit().apply {
            if (reason == null) remove(KEY_AUTO_DISABLED) else putString(KEY_AUTO_DISABLED, reason)
        }.apply()
    }

    @JvmStatic
    fun getAutoDisabledReason(context: Context): String? = prefs(context).getString(KEY_AUTO_DISABLED, null)

    /** Title of the "Auto-Unlock was turned off" prompt, null when there is nothing to tell. */
    @JvmStatic
    fun isAutoDisabledTitle(context: Context): String? =
        getAutoDisabledReason(context)?.let { context.getString(R.string.auto_unlock_disabled_title) }

    /** Text of the "Auto-Unlock was turned off" prompt, null when there is nothing to tell. */
    @JvmStatic
    fun isAutoDisabled(context: Context): String? =
        getAutoDisabledReason(context)?.let { context.getString(R.string.auto_unlock_disabled_content) }

    /** Clears the mark that the app itself stopped Auto-Unlock. */
    @JvmStatic
    fun clearAutoUnlockStopBySelf(context: Context) {
        prefs(context).edit().remove(KEY_STOP_BY_SELF).apply()
    }
}
