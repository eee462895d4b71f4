/*
 * Streams device notifications as a Flow, and sinceTimestamp defaults to the time of the call.
 */
package com.quabevan.base.device.communication.notification.core

import kotlinx.coroutines.flow.Flow

interface DeviceNotificationSource{
    fun observeDeviceNotifications(sinceTimestamp: Long = System.currentTimeMillis()): Flow<DeviceNotification>
}
