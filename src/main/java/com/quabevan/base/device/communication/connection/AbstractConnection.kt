/*
 * Gatekeeper for one device connection: construction rejects a connection type outside the
 * device's default supported types, checkPreconditions claims a command instance and checks its
 * support for the device's command protocol over this connection type, and
 * observeIsConnectionAvailable tracks whether that type is currently available. Rejected commands
 * come back as Err rather than thrown, so callers must inspect the Result before executing.
 */
package com.quabevan.base.device.communication.connection

import com.quabevan.base.device.communication.DeviceConnectionTypesProvider
import com.quabevan.base.device.communication.command.core.DeviceCommand
import com.quabevan.base.device.communication.command.core.notSupports
import com.quabevan.base.device.communication.model.ConnectionType
import com.quabevan.base.device.model.DeviceId
import com.quabevan.base.device.model.commandProtocol
import com.quabevan.base.exception.DeviceCommandException
import com.quabevan.base.exception.UnsupportedDeviceCommandException
import com.quabevan.base.util.getOk
import com.github.michaelbull.result.Err
import com.github.michaelbull.result.Result
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/**
 * An abstract device connection class. Provides preliminary checks for command
 * execution requests: supported command protocols and connection types.
 */
abstract class AbstractConnection(
    final override val deviceId: DeviceId,
    final override val connectionType: ConnectionType?,
    private val deviceConnectionTypes: DeviceConnectionTypesProvider
) : DeviceConnection {

    init {
        // Fails construction with IllegalStateException for an unsupported type; a null type
        // passes.
        check(
            connectionType == null ||
                connectionType in deviceConnectionTypes.defaultSupportedConnectionTypes
        ) {
            "$connectionType is unsupported for device $deviceId"
        }
    }

    /**
     * Performing preliminary checks for command execution requests that are
     * common for all connection types.
     */
    suspend fun <T> checkPreconditions(
        command: DeviceCommand<T>
    ): Result<Unit, DeviceCommandException> = when {
        // getAndSet atomically sets the flag and returns its previous value, so a second or
        // concurrent send of the same instance gets Err. The flag stays set even when later checks
        // reject the command.
        command.isEnqueued.getAndSet(true) -> {
            Err(DeviceCommandException("The same command instance can't be sent more than once"))
        }

        else -> {
            // Throws CancellationException if the caller was cancelled, after the command has
            // already been marked enqueued.
            coroutineContext.ensureActive()
            when {
                // without a connection type there is nothing to check the command against
                connectionType == null -> {
                    getOk()
                }

                else -> {
                    // The protocol comes from the device type, not from the connection.
                    val commandProtocol = deviceType.commandProtocol
                    when {
                        command.notSupports(commandProtocol, connectionType) ->
                            Err(
                                UnsupportedDeviceCommandException(
                                    "${command.className} " +
                                        "or its arguments do not support $commandProtocol / " +
                                        "$connectionType protocol"
                                )
                            )
                        else -> getOk()
                    }
                }
            }
        }
    }

    /**
     * Emits only on change: with this type A, available sets {A}, {A,B}, {B} yield true, then
     * false.
     */
    override fun observeIsConnectionAvailable(): Flow<Boolean> =
        deviceConnectionTypes.observeAvailableConnectionTypes()
            .map { connectionType in it }
            .distinctUntilChanged()
}
