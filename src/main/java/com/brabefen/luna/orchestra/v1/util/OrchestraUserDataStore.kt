package com.brabefen.luna.orchestra.v1.util

import android.app.Application
import android.content.Context

/** What the access-request screens remember between runs: the lock last given to a provider. */
class OrchestraUserDataStore(application: Application) {

    private val preferences = application.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    var lastSelectedLock: String?
        get() = preferences.getString(LAST_SELECTED_LOCK, null)
        set(value) = preferences.edit().putString(LAST_SELECTED_LOCK, value).apply()

    private companion object {
        const val PREFERENCES = "orchestra_user"
        const val LAST_SELECTED_LOCK = "last_selected_lock"
    }
}
