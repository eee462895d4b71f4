package com.quabevan.base.device.communication.command.core

/** Sends this command without waiting for its response: the result is [Unit] once it is posted. */
fun DeviceCommand<*>.ignoreResponse(): DeviceCommand<Unit> = IgnoreResponseDeviceCommand(this)
