@file:JvmName("DirectConnectionKt")

package com.quabevan.base.device.communication.connection

import com.quabevan.base.device.communication.model.ConnectionState
import com.quabevan.base.device.communication.model.current
import com.quabevan.base.device.communication.model.isConnected
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

/**
 * Returns the current [ConnectionState] of the connection.
 */
val DirectConnection.connectionState: ConnectionState
    get() = observeConnectionState().current

/**
 * Emits true if connection is connected, false for a null connection.
 */
fun DirectConnection?.observeConnectionIsReady(): Flow<Boolean> {
    // A null connection emits a single false and then completes.
    if (this == null) return flowOf(false)
    // Repeated states that map to the same boolean are dropped, so only changes in readiness are
    // emitted.
    return observeConnectionState()
        .map { it.isConnected(true) }
        .distinctUntilChanged()
}
