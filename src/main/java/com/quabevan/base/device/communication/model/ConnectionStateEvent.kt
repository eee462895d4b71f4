/*
 * Carries one connection state change for a device, with the previous and new states, the event
 * time and an authentication failure count.
 */
package com.quabevan.base.device.communication.model

import com.quabevan.base.device.model.AbstractDeviceEvent
import com.quabevan.base.device.model.DeviceId

data class ConnectionStateEvent(
    override val deviceId: DeviceId,
    val connection: ConnectionType,
    val state: ConnectionState,
    val previous: ConnectionState,
    val timeMillis: Long,
    val authFailureCount: Int,
) : AbstractDeviceEvent()
