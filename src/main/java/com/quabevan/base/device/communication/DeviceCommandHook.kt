/*
 * Receives callbacks around device commands. For each command result it first publishes a
 * CommandResultEvent through the event sink, then hands the same result to the observer manager.
 * The post-attempt callback currently does nothing.
 */
package com.quabevan.base.device.communication

import com.quabevan.base.device.communication.command.core.DeviceCommand
import com.quabevan.base.device.communication.model.CommandResultEvent
import com.quabevan.base.device.communication.model.ConnectionType
import com.quabevan.base.device.model.DeviceEventSink
import com.quabevan.base.device.model.DeviceId
import com.quabevan.base.exception.DeviceCommandException
import com.github.michaelbull.result.Result
import javax.inject.Provider
import kotlin.time.Duration

class DeviceCommandHook(
    private val deviceEventSink: DeviceEventSink,
    private val deviceObserverProvider: Provider<DeviceObserverManager>
) {
    /**
     * Looked up through the Provider on every access rather than at construction, so the manager
     * need not exist when this hook is built.
     */
    private val observerManager: DeviceObserverManager
        get() = deviceObserverProvider.get()

    fun onCommandPostAttempt(
        deviceId: DeviceId,
        command: DeviceCommand<*>,
        connectionType: ConnectionType,
        attempt: Int
    ) {
    }

    fun onCommandResult(
        deviceId: DeviceId,
        command: DeviceCommand<*>,
        connectionType: ConnectionType,
        result: Result<*, DeviceCommandException>,
        sendTime: Duration,
        resultTime: Duration
    ) {
        // Durations are truncated to whole milliseconds, e.g. 1999 microseconds becomes 1.
        deviceEventSink.emitDeviceEvent(
            CommandResultEvent(
                deviceId = deviceId,
                command = command,
                result = result,
                connection = connectionType,
                sendTimeMillis = sendTime.inWholeMilliseconds,
                resultTimeMillis = resultTime.inWholeMilliseconds
            )
        )
        // Runs after the sink call; if the sink emits asynchronously, observers here may react
        // before the event is delivered.
        observerManager.onCommandResult(deviceId, command, result)
    }
}
