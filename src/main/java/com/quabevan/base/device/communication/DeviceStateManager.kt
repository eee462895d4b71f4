/*
 * Subscribes once, at construction, to the device's BLE notifications. It copies their lock and
 * door states into state flows, keeping the last value seen of each kind for callers to observe or
 * print.
 */
package com.quabevan.base.device.communication

import com.quabevan.base.device.communication.connection.BleConnection
import com.quabevan.base.device.communication.model.ConnectionType
import com.quabevan.base.device.communication.model.DoorState
import com.quabevan.base.device.communication.model.LockState
import com.quabevan.base.device.communication.notification.model.lock.IDoorStateNotification
import com.quabevan.base.device.communication.notification.model.lock.ILockStateNotification
import java.io.DataOutput
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * The last lock and door state a device reported over its BLE connection; null until it reported
 * one.
 */
class DeviceStateManager internal constructor(connectionManager: DeviceConnectionManager) {

    private val scope = CoroutineScope(Dispatchers.Default)

    private val lockState = MutableStateFlow<LockState?>(null)

    /** The last lock state that was not a non-fatal error. */
    private val lockStateWithoutErrors = MutableStateFlow<LockState?>(null)

    private val doorState = MutableStateFlow<DoorState?>(null)

    init {
        // If the manager has no BLE connection at this point, the chain yields null and no
        // collection is launched. Every state then stays null.
        connectionManager.getConnectionOrNull<BleConnection>(ConnectionType.BLE)
            ?.observeDeviceNotifications(System.currentTimeMillis())
            ?.onEach { notification ->
                if (notification is ILockStateNotification) {
                    lockState.value = notification.lockState
                    // A non-fatal error state still reaches lockState, but it leaves
                    // lockStateWithoutErrors on the last non-error state.
                    if (!notification.lockState.isNonFatalError) {
                        lockStateWithoutErrors.value = notification.lockState
                    }
                }
                // This is a separate if rather than an else, so a notification that carries both
                // lock and door state updates both.
                if (notification is IDoorStateNotification) {
                    doorState.value = notification.doorState
                }
            }
            ?.launchIn(scope)
    }

    fun observeDoorState(): StateFlow<DoorState?> = doorState.asStateFlow()

    /**
     * With ignoreErrorStates true, non-fatal error states are hidden, and observers keep seeing
     * the previous lock state.
     */
    fun observeLockState(ignoreErrorStates: Boolean): StateFlow<LockState?> =
        (if (ignoreErrorStates) lockStateWithoutErrors else lockState).asStateFlow()

    fun printStatesTo(output: DataOutput, indent: String) {
        // DataOutput.writeBytes keeps only the low byte of each char. Lines end in CRLF, and the
        // raw lock state is printed, including error states.
        output.writeBytes("${indent}lock state: ${lockState.value}\r\n")
        output.writeBytes("${indent}door state: ${doorState.value}\r\n")
    }
}
