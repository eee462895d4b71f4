package com.brabefen.luna.database

import com.brabefen.luna.model.User
import com.brabefen.luna.utils.busEvents.DatabaseEvent
import com.brabefen.luna.utils.libextensions.LunaBus

/**
 * Tells the screens that the stored data changed under them: after a sync the current user's
 * houses and locks are read again, and a reload event goes out on the app's bus.
 */
class DataMonitor private constructor() {

    fun reloadAllData() {
        User.currentUser()?.invalidate()
        LunaBus.getInstance().post(DatabaseEvent(RELOAD))
    }

    companion object {
        /** The database event type on which screens reload what they show. */
        const val RELOAD = 1

        private val shared by lazy { DataMonitor() }

        @JvmStatic
        fun getInstance(): DataMonitor = shared
    }
}
