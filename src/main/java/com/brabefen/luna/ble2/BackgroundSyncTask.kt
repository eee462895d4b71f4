package com.brabefen.luna.ble2

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * The sync of nearby locks that runs in the background. A screen that talks to a lock itself
 * switches it off meanwhile and back on when done.
 */
object BackgroundSyncTask {

    private val logger: Logger = LoggerFactory.getLogger(BackgroundSyncTask::class.java.simpleName)

    @Volatile
    private var enabled = true

    @JvmStatic
    fun setEnabled(enabled: Boolean) {
        if (this.enabled != enabled) logger.debug("Background sync {}", if (enabled) "enabled" else "disabled")
        this.enabled = enabled
    }

    @JvmStatic
    fun cancelUpdatesEvent() {
        logger.debug("Background sync: pending update event dropped")
    }
}
