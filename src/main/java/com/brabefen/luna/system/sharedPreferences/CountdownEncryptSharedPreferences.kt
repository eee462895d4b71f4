package com.brabefen.luna.system.sharedPreferences

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import java.util.concurrent.TimeUnit

/**
 * Resend countdowns of verification codes, by key: the elapsedRealtime at which a code was sent.
 * Kept in the app's private preferences; a countdown older than [COUNTDOWN_MS], or one saved
 * before the last boot, has expired.
 */
object CountdownEncryptSharedPreferences {

    private val COUNTDOWN_MS = TimeUnit.SECONDS.toMillis(60)
    private lateinit var prefs: SharedPreferences

    @JvmStatic
    fun init(context: Context) {
        prefs = context.applicationContext.getSharedPreferences("countdown_prefs", Context.MODE_PRIVATE)
    }

    @JvmStatic
    fun saveElapsedRealtime(key: String, elapsedRealtime: Long) {
        prefs.edit().putLong(key, elapsedRealtime).apply()
    }

    /** Milliseconds since the countdown of [key] started; 0 when none is running. */
    @JvmStatic
    fun getElapsedTime(key: String): Long {
        val savedAt = prefs.getLong(key, 0L)
        val elapsed = SystemClock.elapsedRealtime() - savedAt
        return if (savedAt == 0L || elapsed < 0) 0L else elapsed
    }

    @JvmStatic
    fun clearExpiredData() {
        val now = SystemClock.elapsedRealtime()
        val editor = prefs.edit()
        prefs.all.forEach { (key, value) ->
            if (value !is Long || value > now || now - value >= COUNTDOWN_MS) editor.remove(key)
        }
        editor.apply()
    }
}
