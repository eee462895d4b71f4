/*
 * Fallback notification holding an optional command name, with logLevel defaulting to INFO.
 */
package com.quabevan.base.device.communication.notification.core

import android.util.Log

class UnknownNotification(
    val command: String?,
    override val logLevel: Int = Log.INFO,
) : AbstractDeviceNotification() {

    /**
     * sourceJson is lateinit, so it must be assigned before this is called.
     */
    override fun toString(): String {
        return "UnknownNotification(command=${command}, json=${sourceJson})"
    }
}
