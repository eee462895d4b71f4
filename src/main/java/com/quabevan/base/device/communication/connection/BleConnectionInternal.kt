/*
 * Joins the public BleConnection with DirectConnectionInternal. Where both sides bring a member,
 * it picks the BleConnection version through super<BleConnection>, so deviceType, the two-argument
 * lock factory and timed disconnect follow BleConnection.
 */
package com.quabevan.base.device.communication.connection

import androidx.annotation.VisibleForTesting

import com.quabevan.base.device.communication.model.ConnectionLock
import com.quabevan.base.device.communication.model.ConnectionPriority
import com.quabevan.base.device.model.PeripheralType

@VisibleForTesting
internal interface BleConnectionInternal : BleConnection, DirectConnectionInternal {
    /**
     * This resolves to what BleConnection inherits, which by DeviceConnection's default is
     * deviceId.type.
     */
    override val deviceType: PeripheralType
        get() = super<BleConnection>.deviceType

    override fun newConnectionLock(
        tag: String,
        connectionPriority: ConnectionPriority
    ): ConnectionLock =
        super<BleConnection>.newConnectionLock(tag, connectionPriority)

    override suspend fun disconnect(
        timeoutMillis: Long
    ): Unit = super<BleConnection>.disconnect(timeoutMillis)
}
