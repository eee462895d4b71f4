package com.quabevan.base.device.communication.command.core

import com.quabevan.base.device.communication.connection.ble.BleCommandContext
import com.quabevan.base.device.communication.model.ConnectionType
import com.quabevan.base.device.model.AccessLevel
import com.quabevan.base.util.Priority
import com.github.michaelbull.result.Result
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * A command to perform specific request related to communication with a device.
 */
abstract class DeviceCommand<T> {

    /**
     * Shared by all subclasses, so instance IDs are unique within the process and start at 1; past
     * Int.MAX_VALUE the counter wraps to negative values.
     */
    private companion object {
        /**
         * Number of command instances created since process start.
         */
        val instanceCounter = AtomicInteger(0)
    }

    /**
     * Marks whether this command has been enqueued.
     */
    internal val isEnqueued = AtomicBoolean()

    /**
     * Specifies priority of the command.
     */
    @Volatile
    var priority: Priority = Priority.DEFAULT
        /**
         * Changed only through setPriority, which returns this so calls can be chained.
         */
        private set

    /**
     * Specifies customized retry count of the command.
     */
    @Volatile
    var retryCount: Int? = null
        /**
         * Null means no customized retry count has been set.
         */
        private set

    /**
     * Access level required by this command. Defaults to [AccessLevel.Normal].
     */
    open val requiredAccessLevel: AccessLevel = AccessLevel.Normal

    /**
     * The optional tag, appended to [simpleName] when set.
     */
    @Volatile var tag: String? = null
        private set

    /**
     * Internal flag allowing the command to run on an unauthenticated connection.
     */
    internal open var allowUnauthenticatedConnection = false

    /**
     * Specifies unique instance ID.
     */
    val instanceId: String = instanceCounter.incrementAndGet().toString()

    /**
     * Simple class name of the instance, with the [tag] appended when set.
     */
    open val simpleName: String
        get() = if (!tag.isNullOrEmpty()) "${javaClass.simpleName}~tag:$tag" else javaClass.simpleName

    /**
     * The human-readable class/type name of this command. Usual [Class.getSimpleName] by default.
     */
    open val className: String
        get() = javaClass.simpleName

    /**
     * Looked up by connection type, then protocol; a connection type missing from the map means
     * the command is unsupported there.
     */
    abstract val supportedProtocols: Map<ConnectionType, Set<CommandProtocol>>

    /**
     * Predefined sets of supported protocols per connection type.
     */
    internal object Protocols {
        private val lockSet = setOf(CommandProtocol.BRABEFEN_LOCK)
        private val keypadSet = setOf(CommandProtocol.BRABEFEN_KEYPAD)
        private val lockAndKeypadSet = setOf(CommandProtocol.BRABEFEN_LOCK, CommandProtocol.BRABEFEN_KEYPAD)
        // Each BLE getter returns the same shared map instance on every call.
        internal object BrabeFenLock {
            private val bleProtocols: Map<ConnectionType, Set<CommandProtocol>> =
                mapOf(ConnectionType.BLE to lockSet)
            val BLE get() = bleProtocols
        }
        internal object BrabeFenKeypad {
            private val bleProtocols: Map<ConnectionType, Set<CommandProtocol>> =
                mapOf(ConnectionType.BLE to keypadSet)
            val BLE get() = bleProtocols
        }
        internal object BrabeFenLockAndKeypad {
            private val bleProtocols: Map<ConnectionType, Set<CommandProtocol>> =
                mapOf(ConnectionType.BLE to lockAndKeypadSet)
            val BLE get() = bleProtocols
        }
    }

    /**
     * Suspends until the result of this command is available.
     */
    internal abstract suspend fun awaitResult(): Result<T, Throwable>

    /**
     * The main method that is called to perform this command.
     */
    internal abstract suspend fun BleCommandContext.executeBleCommand()

    /**
     * Internal entry point that runs the command on the given context.
     */
    internal abstract suspend fun BleCommandContext.internalExecuteBleCommand()

    /**
     * Internal callback for the command being cancelled. Does nothing by default.
     */
    internal open suspend fun onCancellation(ex: Exception) {
    }

    /**
     * Sets the priority through the fluent API
     */
    open fun setPriority(priority: Priority): DeviceCommand<T> {
        // Volatile, so a value set before enqueueing is visible to the thread that later reads it.
        this.priority = priority
        return this
    }

    /**
     * Sets the retry count through the fluent API
     */
    open fun setRetryCount(retryCount: Int?): DeviceCommand<T> {
        // Null clears a previously set retry count.
        this.retryCount = retryCount
        return this
    }

    /**
     * Sets the tag through the fluent API
     */
    open fun setTag(tag: String?): DeviceCommand<T> {
        // Null or empty removes the tag suffix from simpleName.
        this.tag = tag
        return this
    }

    /**
     * Returns class name as a user-readable form
     */
    override fun toString(): String = javaClass.simpleName

}
