/*
 * Records the outcome of one DeviceCommand: its result, which is a value or a
 * DeviceCommandException, the connection it used, and its send and result times in milliseconds.
 */
package com.quabevan.base.device.communication.model

import com.quabevan.base.device.communication.command.core.DeviceCommand
import com.quabevan.base.device.model.AbstractDeviceEvent
import com.quabevan.base.device.model.DeviceId
import com.quabevan.base.exception.DeviceCommandException
import com.github.michaelbull.result.Result

data class CommandResultEvent(
    override val deviceId: DeviceId,
    val command: DeviceCommand<*>,
    val result: Result<*, DeviceCommandException>,
    val connection: ConnectionType,
    val sendTimeMillis: Long,
    val resultTimeMillis: Long,
): AbstractDeviceEvent()
