/*
 * Models a general acknowledgement that the device sends back for a command, identified by its
 * command name and index.
 */
package com.quabevan.base.device.communication.notification.model.lock

import android.util.Log
import com.quabevan.base.device.communication.notification.core.AbstractDeviceNotification
import com.quabevan.base.device.communication.notification.core.CommandAcknowledgement

/**
 * General purpose acknowledgement
 *
 */
data class AcknowledgementNotification(
    override val command: String,
    override val index: Int,

    ) : AbstractDeviceNotification(), CommandAcknowledgement {

    /**
     * Fixed at debug level for every acknowledgement instance.
     */
    override val logLevel: Int
        get() = Log.DEBUG
}
