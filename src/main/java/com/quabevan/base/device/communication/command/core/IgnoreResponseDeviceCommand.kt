package com.quabevan.base.device.communication.command.core

import wrapper.BleCommandContextWrapper
import com.quabevan.base.device.communication.connection.ble.BleCommandContext
import com.quabevan.base.device.communication.model.ConnectionType
import com.quabevan.base.device.model.AccessLevel

/**
 * A wrapper that runs the wrapped command's logic with a wrapped [BleCommandContext] and
 * completes with [Unit].
 */
internal class IgnoreResponseDeviceCommand(
    val wrappedCommand: DeviceCommand<*>) : UnitDeviceCommand() {

    /**
     * Copied once at construction; later setter calls on the wrapped command are not reflected
     * here, unlike the delegating getters below.
     */
    init {
        setPriority(wrappedCommand.priority)
        setRetryCount(wrappedCommand.retryCount)
        setTag(wrappedCommand.tag)
    }

    // Copy some properties from a wrapped command instead of defaults
    override val supportedProtocols: Map<ConnectionType, Set<CommandProtocol>>
        get() = wrappedCommand.supportedProtocols
    override val simpleName: String
        get() = wrappedCommand.simpleName
    override val className: String
        get() = wrappedCommand.className
    // Access level of the wrapped command
    override val requiredAccessLevel: AccessLevel
        get() = wrappedCommand.requiredAccessLevel

    override fun toString(): String {
        return wrappedCommand.toString()
    }

    /**
     * Runs the [wrappedCommand]'s logic with a wrapped [BleCommandContext].
     */
    override suspend fun BleCommandContext.internalExecuteBleCommand() {
        // Execute the wrapped command's internal logic with a wrapped context
        with(wrappedCommand) {
            // Inside with, the wrapped command is the receiver, so its own
            // internalExecuteBleCommand runs against the wrapping context rather than the original
            // one.
            BleCommandContextWrapper(this@internalExecuteBleCommand).internalExecuteBleCommand()
        }
    }

    /**
     * Execution enters through internalExecuteBleCommand, which hands off to the wrapped command,
     * so this path is not expected to run.
     */
    override suspend fun BleCommandContext.executeBleCommand() {
        throw IllegalStateException("Should never be called")
    }
}
