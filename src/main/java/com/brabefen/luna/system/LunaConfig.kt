/*
 * Keeps the session settings in a private shared-preferences file and mirrors each one in a field.
 * The fields are read once, when the single instance is built. Each setter updates its field and
 * writes its key with apply, which stores the change asynchronously. getConfig builds that
 * instance lazily under a lock and needs Luna.getApp to return the application; config hands out
 * the same instance under a Java-friendly getter name.
 */
package com.brabefen.luna.system

import android.content.Context
import android.content.SharedPreferences
import com.brabefen.luna.Luna
import java.util.Date

/**
 * The app-wide settings of the signed-in session: the access token, the current user's id, the
 * markers of the first data sync and a few user switches. Kept in the app's shared preferences; each
 * setter writes through, and [save] writes every field at once.
 */
class LunaConfig private constructor(private val prefs: SharedPreferences) {

    var accessToken: String? = prefs.getString(KEY_ACCESS_TOKEN, null)
        set(value) {
            field = value
            // Writing null removes the key, so a later read falls back to the null default; the
            // same holds for the user id below.
            prefs.edit().putString(KEY_ACCESS_TOKEN, value).apply()
        }

    var currentUserID: String? = prefs.getString(KEY_CURRENT_USER_ID, null)
        set(value) {
            field = value
            prefs.edit().putString(KEY_CURRENT_USER_ID, value).apply()
        }

    /** When the last full database sync finished; null until the first one has. */
    var lastDatabaseSyncTime: Date? =
        prefs.getLong(KEY_LAST_DATABASE_SYNC, 0L).takeIf { it > 0L }?.let { Date(it) }
        set(value) {
            field = value
            // A null date is stored as 0, which the initializer reads back as null, so writing and
            // reading stay in step.
            prefs.edit().putLong(KEY_LAST_DATABASE_SYNC, value?.time ?: 0L).apply()
        }

    var isISSsynced: Boolean = prefs.getBoolean(KEY_ISS_SYNCED, false)
        /**
         * Renamed on the JVM because the default setter name would clash with setISSsynced below,
         * which has the same signature.
         */
        @JvmName("updateISSsynced")
        set(value) {
            field = value
            prefs.edit().putBoolean(KEY_ISS_SYNCED, value).apply()
        }

    /** The setter by the name Java and Kotlin callers use. */
    fun setISSsynced(synced: Boolean) {
        isISSsynced = synced
    }

    var isVideoInNotificationEnabled: Boolean = prefs.getBoolean(KEY_VIDEO_IN_NOTIFICATION, true)
        set(value) {
            field = value
            prefs.edit().putBoolean(KEY_VIDEO_IN_NOTIFICATION, value).apply()
        }

    /**
     * Private, with hand-written accessors; it changes only through setSyncedLockCapabilities.
     */
    private var syncedLockCapabilities: Boolean = prefs.getBoolean(KEY_SYNCED_LOCK_CAPABILITIES, false)

    /**
     * Has no setter here, so it keeps the stored value for the instance's life, and save writes
     * that value back unchanged.
     */
    private var debuggingAutoUnlock: Boolean = prefs.getBoolean(KEY_DEBUGGING_AUTO_UNLOCK, false)

    fun hasSyncedLockCapabilities(): Boolean = syncedLockCapabilities

    fun setSyncedLockCapabilities(synced: Boolean) {
        syncedLockCapabilities = synced
        prefs.edit().putBoolean(KEY_SYNCED_LOCK_CAPABILITIES, synced).apply()
    }

    fun isDebuggingAutoUnlock(): Boolean = debuggingAutoUnlock

    /**
     * Rewrites every key from the current fields in one editor batch, committed asynchronously by
     * apply.
     */
    fun save() {
        prefs.edit()
            .putString(KEY_ACCESS_TOKEN, accessToken)
            .putString(KEY_CURRENT_USER_ID, currentUserID)
            .putLong(KEY_LAST_DATABASE_SYNC, lastDatabaseSyncTime?.time ?: 0L)
            .putBoolean(KEY_ISS_SYNCED, isISSsynced)
            .putBoolean(KEY_VIDEO_IN_NOTIFICATION, isVideoInNotificationEnabled)
            .putBoolean(KEY_SYNCED_LOCK_CAPABILITIES, syncedLockCapabilities)
            .putBoolean(KEY_DEBUGGING_AUTO_UNLOCK, debuggingAutoUnlock)
            .apply()
    }

    companion object {
        private const val PREFS_NAME = "luna_config"
        private const val KEY_ACCESS_TOKEN = "access_token"
        private const val KEY_CURRENT_USER_ID = "current_user_id"
        private const val KEY_LAST_DATABASE_SYNC = "last_database_sync_time"
        private const val KEY_ISS_SYNCED = "iss_synced"
        private const val KEY_VIDEO_IN_NOTIFICATION = "video_in_notification_enabled"
        private const val KEY_SYNCED_LOCK_CAPABILITIES = "synced_lock_capabilities"
        private const val KEY_DEBUGGING_AUTO_UNLOCK = "debugging_auto_unlock"

        /**
         * Volatile, so a thread reading outside the lock sees the fully built instance.
         */
        @Volatile
        private var instance: LunaConfig? = null

        @JvmStatic
        fun getConfig(): LunaConfig = instance ?: synchronized(this) {
            // Checked again under the lock, so two threads that both passed the first check still
            // build only one instance.
            instance ?: LunaConfig(
                Luna.getApp().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            ).also { instance = it }
        }

        val config: LunaConfig
            /**
             * Java sees this getter as config(), since getConfig() is already taken by the
             * function above.
             */
            @JvmName("config") get() = getConfig()
    }
}
