package com.quabevan.base.exception

import com.quabevan.base.device.communication.command.core.DeviceCommand

/** The command was sent but no result came back. */
open class DeviceCommandResultException(command: DeviceCommand<*>, status: Int, cause: Throwable? = null) :
    DeviceCommandException("No result for ${command.simpleName}", cause, status)

/** The command was sent but its result did not arrive in time. */
class DeviceCommandResultTimeoutException(command: DeviceCommand<*>, cause: Throwable? = null) :
    DeviceCommandResultException(command, 0, cause)
