/*
 * Gives a running command its coroutine scope, its name, a response flag and a stream of device
 * notifications.
 */
package com.quabevan.base.device.communication.command.core

import com.quabevan.base.device.communication.notification.core.DeviceNotification
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow

interface CommandContext {
    val coroutineScope: CoroutineScope
    val commandName: String
    val ignoreResponse: Boolean
        get() = false
    /**
     * The default start time is read from the system clock each time the method is called.
     */
    fun observeDeviceNotifications(
        sinceTimestamp: Long = System.currentTimeMillis()
    ): Flow<DeviceNotification>
}
