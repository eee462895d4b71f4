@file:JvmName("DeviceCommandKt")

package com.quabevan.base.device.communication.command.core

import com.quabevan.base.device.communication.model.ConnectionType

/**
 * A name consisting of unique instance ID and [DeviceCommand.simpleName] for error reporting or logs.
 */
val DeviceCommand<*>.instanceName: String
    get() = "#${instanceId} $simpleName"

/**
 * Returns true if and only if this device command supports a specific protocol on the specific connection type.
 */
fun DeviceCommand<*>.supports(protocol: CommandProtocol, connectionType: ConnectionType): Boolean =
    supportedProtocols[connectionType]?.contains(protocol) == true

/**
 * A negated form of [supports]
 */
fun DeviceCommand<*>.notSupports(protocol: CommandProtocol, connectionType: ConnectionType): Boolean =
    supports(protocol, connectionType).not()
