/*
 * Answers at once from the firmware version the BLE context's host already holds, without sending
 * anything to the device.
 */
package com.quabevan.base.device.communication.command

import com.quabevan.base.device.communication.command.core.CommandProtocol
import com.quabevan.base.device.communication.command.core.DeviceCommand
import com.quabevan.base.device.communication.command.core.RapidResultCommand
import com.quabevan.base.device.communication.connection.ble.BleCommandContext
import com.quabevan.base.device.communication.model.ConnectionType
import com.quabevan.base.device.model.FirmwareVersion

/**
 * The firmware version of the device's main chip, as its connection read it when it connected.
 */
class GetFirmwareVersionCommand : RapidResultCommand<FirmwareVersion>() {

    /**
     * Uses the lock-and-keypad protocol set rather than the lock-only set that the status commands
     * use.
     */
    override val supportedProtocols: Map<ConnectionType, Set<CommandProtocol>> =
        DeviceCommand.Protocols.BrabeFenLockAndKeypad.BLE

    override suspend fun BleCommandContext.executeBleCommand() {
        // A null version throws IllegalStateException through error() instead of setting a result.
        setResult(host.firmwareVersion ?: error("Firmware version is not known"))
    }
}
