package com.quabevan.base.device.communication.notification.core

import android.util.Log

/**
 * Abstract base class for all device notifications.
 *
 * Subclasses should override logLevel
 * if they need different log levels (default is Log.INFO/4).
 */
abstract class AbstractDeviceNotification : DeviceNotification {

    /**
     * Set only within this module after construction; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    @Volatile
    final override lateinit var source: DeviceNotification.Source
        internal set

    @Volatile
    lateinit var sourceJson: Any
        internal set

    internal open val logLevel: Int
        get() = Log.INFO

    /**
     * Stamped at construction, in epoch milliseconds.
     */
    @Volatile
    internal var notificationTimestamp: Long = System.currentTimeMillis()

}
