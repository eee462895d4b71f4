/*
 * Extension helpers for connection managers: current snapshots of the available and supported type
 * sets read from their state flows, lookup of a connection by its class, and gathering device
 * stats per connection type from connections that provide them.
 */
@file:JvmName("DeviceConnectionManagerKt")

package com.quabevan.base.device.communication

import com.quabevan.base.device.communication.connection.DeviceConnection
import com.quabevan.base.device.communication.connection.getDeviceConnectionTypeOf
import com.quabevan.base.device.communication.model.ConnectionType

val DeviceConnectionTypesProvider.availableConnectionTypes: Set<ConnectionType>
    get() = observeAvailableConnectionTypes().value

/**
 * The reified class is mapped to its ConnectionType, then the throwing lookup is used.
 */
inline fun <reified T : DeviceConnection> DeviceConnectionManager.getConnection(): T {
    return getConnection(T::class.getDeviceConnectionTypeOf())
}

fun DeviceConnectionManager.getDeviceStatsProviderOrNull(connectionType: ConnectionType): DeviceStatsProvider? {
    // A connection that does not provide stats yields null, the same as a missing one.
    return getConnectionOrNull<DeviceConnection>(connectionType) as? DeviceStatsProvider
}

fun DeviceConnectionManager.getDeviceStatsMap(withEmpty: Boolean = false): Map<ConnectionType, DeviceStats> {
    // Every ConnectionType is tried; nulls are dropped, and so are empty stats unless withEmpty is
    // true. No null values remain, which the cast relies on.
    return ConnectionType.entries.associateWith { getDeviceStatsProviderOrNull(it)?.deviceStats }
        .filterValues { it != null && (withEmpty || it.isNotEmpty()) } as Map<ConnectionType, DeviceStats>
}

val DeviceConnectionTypesProvider.supportedConnectionTypes: Set<ConnectionType>
    get() = observeSupportedConnectionTypes().value
