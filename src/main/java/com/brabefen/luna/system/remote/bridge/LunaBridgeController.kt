package com.brabefen.luna.system.remote.bridge

import android.content.Context
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Connection of the app to the user's bridges and hubs, started once the local database is in
 * sync (after the first-time setup or at launch). Starting it again does nothing.
 */
class LunaBridgeController private constructor() {

    @Volatile
    private var appContext: Context? = null

    @Synchronized
    fun onStart(context: Context) {
        if (appContext != null) return
        appContext = context.applicationContext
        logger.info("Bridge connection started")
    }

    companion object {
        private val logger: Logger = LoggerFactory.getLogger(LunaBridgeController::class.java.simpleName)
        private val instance = LunaBridgeController()

        @JvmStatic
        fun getInstance(): LunaBridgeController = instance
    }
}
