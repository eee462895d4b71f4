/*
 * Holds one user's Auto-Unlock choice in memory. The value is read from the persistent_user_data
 * preferences when the object is made and written back only by save().
 */
package com.brabefen.luna.database

import android.content.Context
import com.brabefen.luna.Luna

/** Settings of one user of this device that outlive a sign-out, kept per user id. */
class PersistentUserData private constructor(private val userId: String) {

    private val prefs = Luna.getApp().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Defaults to false when the key is absent.
     */
    private var useAutoUnlock: Boolean = prefs.getBoolean(key(KEY_USE_AUTO_UNLOCK), false)

    fun isUsingAutoUnlock(): Boolean = useAutoUnlock

    /**
     * Until save() runs, another instance for the same user still reads the old value.
     */
    fun setUseAutoUnlock(use: Boolean) {
        useAutoUnlock = use
    }

    fun save() {
        prefs.edit().putBoolean(key(KEY_USE_AUTO_UNLOCK), useAutoUnlock).apply()
    }

    /**
     * User id "u1" gives the key "u1.use_auto_unlock".
     */
    private fun key(name: String) = "$userId.$name"

    companion object {
        private const val PREFS_NAME = "persistent_user_data"
        private const val KEY_USE_AUTO_UNLOCK = "use_auto_unlock"

        @JvmStatic
        fun getPersistentUserData(userId: String?): PersistentUserData = PersistentUserData(userId.orEmpty())
    }
}
