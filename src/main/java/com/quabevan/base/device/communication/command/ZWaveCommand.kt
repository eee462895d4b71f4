/*
 * Sends a single Z-Wave control request to a lock over BLE and expects a ZwaveCmdNotification
 * back; the code of the chosen Action is the only parameter.
 */
package com.quabevan.base.device.communication.command

import com.quabevan.base.device.communication.command.core.CommandProtocol
import com.quabevan.base.device.communication.command.core.DeviceCommand
import com.quabevan.base.device.communication.command.core.SingleResponseCommand
import com.quabevan.base.device.communication.connection.ble.BleCommandContext
import com.quabevan.base.device.communication.model.ConnectionType
import com.quabevan.base.device.communication.notification.model.lock.ZwaveCmdNotification
import com.august.ble2.proto.AugustLockProtocol

data class ZWaveCommand(
    val action: Action,
) : SingleResponseCommand<ZwaveCmdNotification>() {

    override val supportedProtocols: Map<ConnectionType, Set<CommandProtocol>> =
        DeviceCommand.Protocols.BrabeFenLock.BLE

    override suspend fun BleCommandContext.executeBleCommand() {
        // The code is narrowed to one byte, and every defined code fits; for example, GetStatus
        // 0x09 is sent as 9.
        postCommand { AugustLockProtocol.augLockCmdZWave(it, action.code.toByte()) }
    }

    /**
     * The codes are not contiguous (0, 1, 3, 5, 9), so a new action needs its exact protocol value
     * and cannot rely on its ordinal.
     */
    enum class Action(internal val code: Int) {
        Disable(code = 0x00),
        Enable(code = 0x01),
        LearnMode(code = 0x03),
        HardReset(code = 0x05),
        GetStatus(code = 0x09),
    }
}
