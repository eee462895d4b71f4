package com.quabevan.base.device.communication.command.core

import com.quabevan.base.device.communication.connection.ble.BleCommandContext
import com.github.michaelbull.result.Ok

/**
 * A variant of [DeviceCommand] whose result is set via [setResult] during execution and is
 * returned immediately by [awaitResult].
 */
abstract class RapidResultCommand<T> : DeviceCommand<T>() {

    @Volatile private var result: T? = null
    /**
     * Needed because a null result alone cannot be told apart from a result that was never set.
     */
    @Volatile private var hasNullResult = false

    final override suspend fun awaitResult() = Ok(getResult())

    @Suppress("UNCHECKED_CAST")
    fun getResult(): T {
        // Throws if setResult was not called first; an explicit null is returned as null.
        return if (hasNullResult) null as T else result ?: throw IllegalStateException("Result was not set")
    }

    /**
     * Final, so subclasses implement only executeBleCommand and must call setResult there.
     */
    final override suspend fun BleCommandContext.internalExecuteBleCommand() {
        executeBleCommand()
    }

    /**
     * Sets the result value; a null value is recorded as an explicit null result.
     */
    protected fun setResult(value: T) {
        result = value
        hasNullResult = value == null
    }
}
