package com.brabefen.luna.system.globalconfig

import android.content.Context

/** Keeps the last global configuration received, in the service's own preferences. */
class GlobalConfigManager(context: Context) {

    private val prefs = context.getSharedPreferences("global_config", Context.MODE_PRIVATE)

    fun getGlobalConfig(): GlobalConfig? = prefs.getString(KEY_API, null)?.let { GlobalConfig(it) }

    /** Stores [config]; returns whether it differs from the one stored before. */
    fun saveGlobalConfig(config: IGlobalConfig): Boolean {
        val hasChanged = prefs.getString(KEY_API, null) != config.api
        prefs.edit().putString(KEY_API, config.api).apply()
        return hasChanged
    }

    private companion object {
        const val KEY_API = "api"
    }
}
