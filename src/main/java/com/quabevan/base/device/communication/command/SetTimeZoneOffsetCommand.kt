/*
 * Sends a lock's time-zone setup over BLE and declares a TimeZoneNotification as the single
 * response. The setup is an initial offset plus two transitions, each pairing a time with the
 * offset that applies from then on. The secondary constructor copies these five fields from a
 * TimeZoneOffsets. The command body then posts them in the argument order the lock protocol
 * expects.
 */
package com.quabevan.base.device.communication.command

import com.quabevan.base.device.communication.command.core.CommandProtocol
import com.quabevan.base.device.communication.command.core.DeviceCommand
import com.quabevan.base.device.communication.command.core.SingleResponseCommand
import com.quabevan.base.device.communication.connection.ble.BleCommandContext
import com.quabevan.base.device.communication.model.ConnectionType
import com.quabevan.base.device.communication.notification.model.lock.TimeZoneNotification
import com.quabevan.base.device.model.TimeZoneOffsets
import com.august.ble2.proto.AugustLockProtocol

internal data class SetTimeZoneOffsetCommand(
    val initialOffset: Int,
    val transition1Time: Long,
    val transition1Offset: Int,
    val transition2Time: Long,
    val transition2Offset: Int,
) : SingleResponseCommand<TimeZoneNotification>() {

    override val supportedProtocols: Map<ConnectionType, Set<CommandProtocol>> = DeviceCommand.Protocols.BrabeFenLock.BLE

    /**
     * Maps each TimeZoneOffsets field to the same-named primary property, so both constructors
     * yield equal data-class instances for the same values.
     */
    constructor(offsets: TimeZoneOffsets): this(
        offsets.initialOffset,
        offsets.transition1Time,
        offsets.transition1Offset,
        offsets.transition2Time,
        offsets.transition2Offset
    )

    override suspend fun BleCommandContext.executeBleCommand() {
        postCommand {
            // Offsets are narrowed with toByte, keeping only the low 8 bits, so they must lie
            // within -128..127; for example 300 is sent as 44. Times pass through as Long
            // unchanged. The call takes all three offsets before the two times, unlike the
            // constructor order.
            AugustLockProtocol.augLockCmdSetTimeZone(
                it,
                initialOffset.toByte(),
                transition1Offset.toByte(),
                transition2Offset.toByte(),
                transition1Time,
                transition2Time
            )
        }
    }
}
