package com.quabevan.base.device.communication.usecase

import com.quabevan.base.device.communication.DeviceConnectionManager
import com.quabevan.base.device.communication.connection.DeviceConnection
import com.quabevan.base.device.communication.model.ConnectionType
import com.quabevan.base.device.communication.notification.core.DeviceNotification
import com.quabevan.base.device.communication.notification.core.DeviceNotificationSource
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.transformLatest

/**
 * Provides a unified [Flow] of raw [DeviceNotification]s from all connected devices that support notifications.
 *
 * Aggregates across all [DeviceConnection] instances that are notification sources using
 * [Flow.merge], reacting to connection changes via [DeviceConnectionManager.observeSupportedConnectionTypes].
 */
class MergeDeviceNotificationsUseCase(
    private val deviceConnections: DeviceConnectionManager
) : DeviceNotificationSource {
    /**
     * Observes raw [DeviceNotification]s from all available notification sources, switching to
     * the latest set of supported [ConnectionType]s whenever it changes.
     */
    override fun observeDeviceNotifications(sinceTimestamp: Long): Flow<DeviceNotification> =
        deviceConnections.observeSupportedConnectionTypes()
        .transformLatest { notificationTypes ->
            emitAll(observeDeviceNotifications(notificationTypes, sinceTimestamp))
        }

    /**
     * Observes raw [DeviceNotification]s from all available notification sources matching
     * any of the given [Set] of [ConnectionType]s.
     */
    fun observeDeviceNotifications(
        connectionTypes: Set<ConnectionType>,
        sinceTimestamp: Long
    ): Flow<DeviceNotification> {
        // An empty set yields a flow that completes at once. Inside the caller's transformLatest
        // this does not end the outer flow; it waits for the next set of types.
        if (connectionTypes.isEmpty()) return emptyFlow()
        // Types with no connection, or whose connection is not a notification source, are dropped.
        // If none remain, the result is an empty flow. Each new set of types cancels the previous
        // merge and resubscribes with the same sinceTimestamp.
        return connectionTypes
            .mapNotNull { type -> deviceConnections.getConnectionOrNull(type) as? DeviceNotificationSource }
            .map { notificationSource ->
                notificationSource.observeDeviceNotifications(sinceTimestamp)
            }
            .takeIf { it.isNotEmpty() }
            ?.merge()
            ?: emptyFlow()
    }
}
