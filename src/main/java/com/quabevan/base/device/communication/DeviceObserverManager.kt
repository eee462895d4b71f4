/*
 * Gives callers per-device state streams and one shared stream of lock-operation results. Each
 * observe call looks up the device's connection manager or state manager from the injected
 * services and returns that manager's flow unchanged. Command results enter through
 * onCommandResult, which publishes only lock-action commands, each mapped to a DeviceOperation.
 * Subscribers of observeOperationResults, optionally narrowed to one device, see only results
 * emitted after they subscribe.
 */
package com.quabevan.base.device.communication

import com.quabevan.base.device.communication.command.LockActionCommand
import com.quabevan.base.device.communication.command.core.DeviceCommand
import com.quabevan.base.device.communication.connection.DirectConnection
import com.quabevan.base.device.communication.model.ConnectionState
import com.quabevan.base.device.communication.model.ConnectionType
import com.quabevan.base.device.communication.model.DoorState
import com.quabevan.base.device.communication.model.LockState
import com.quabevan.base.device.model.DeviceId
import com.quabevan.base.exception.DeviceException
import com.quabevan.base.exception.UnsupportedConnectionTypeException
import com.github.michaelbull.result.Result
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filter

class DeviceObserverManager internal constructor(
    private val deviceConnectionService: DeviceConnectionService,
    private val deviceStateService: DeviceStateService
) {
    /**
     * Mirrors LockActionCommand.LockAction one to one through toDeviceOperation, whose exhaustive
     * when must gain a branch for any new action.
     */
    enum class DeviceOperation {
        Secure,
        Lock,
        Unlock,
        Unlatch,
        Calibrate
    }

    /**
     * The success type is erased to *, so subscribers can tell success from a DeviceException
     * failure but get no typed value.
     */
    data class DeviceOperationResult(
        val deviceId: DeviceId,
        val operation: DeviceOperation,
        val result: Result<*, DeviceException>
    )

    /**
     * Publishing coroutines run here, apart from the caller, so onCommandResult returns without
     * suspending.
     */
    private val scope = CoroutineScope(Dispatchers.Default)

    /**
     * Built with no replay and no extra buffer, so emit suspends until every current subscriber
     * has taken the value, and a result emitted with no subscriber is dropped.
     */
    private val _operationResults = MutableSharedFlow<DeviceOperationResult>()

    private fun publishOperationResult(
        deviceId: DeviceId,
        operation: DeviceOperation,
        result: Result<*, DeviceException>
    ) {
        /**
         * Each result gets its own coroutine, so a slow subscriber holds up only this emit, not
         * the command path.
         */
        scope.launch {
            _operationResults.emit(DeviceOperationResult(deviceId, operation, result))
        }
    }

    suspend fun observeAvailableConnectionTypes(
        deviceId: DeviceId
    ): StateFlow<Set<ConnectionType>> {
        // The manager is looked up again on every call; the returned flow belongs to it, not to
        // this class.
        val connectionManager = deviceConnectionService.getConnectionManager(deviceId)

        return connectionManager.observeAvailableConnectionTypes()
    }


    suspend fun observeConnectionState(
        deviceId: DeviceId,
        connectionType: ConnectionType,
    ): SharedFlow<ConnectionState> {
        val connectionManager = deviceConnectionService.getConnectionManager(deviceId)
        val connection = connectionManager.getConnectionOrNull<DirectConnection>(connectionType)

        // Only a DirectConnection exposes connection state. An absent connection throws
        // UnsupportedConnectionTypeException.
        return (connection
            ?: throw UnsupportedConnectionTypeException("Unsupported connection type: $connectionType"))
            .observeConnectionState()
    }

    suspend fun observeDoorState(deviceId: DeviceId): StateFlow<DoorState?> {
        val deviceStateManager = deviceStateService.getDeviceStateManager(deviceId)

        return deviceStateManager.observeDoorState()
    }

    suspend fun observeLockState(
        deviceId: DeviceId,
        ignoreErrorStates: Boolean = true
    ): StateFlow<LockState?> {
        val deviceStateManager = deviceStateService.getDeviceStateManager(deviceId)

        // Passes the flag through unchanged; it defaults to true here.
        return deviceStateManager.observeLockState(ignoreErrorStates)
    }

    // Without a device id, results of all devices are delivered
    fun observeOperationResults(deviceId: DeviceId? = null): Flow<DeviceOperationResult> =
        if (deviceId != null) {
            // Matches by DeviceId equality, so only that device's results pass.
            _operationResults.filter { it.deviceId == deviceId }
        } else {
            _operationResults
        }

    internal fun onCommandResult(
        deviceId: DeviceId,
        command: DeviceCommand<*>,
        result: Result<*, DeviceException>
    ) {
        // The when has no else, so results of any command other than LockActionCommand are
        // ignored.
        when (command) {
            is LockActionCommand -> publishOperationResult(
                deviceId,
                command.action.toDeviceOperation(),
                result
            )
        }
    }
}
