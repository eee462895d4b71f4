/*
 * Provisions a keypad over BLE with the lock it pairs with. It sends the lock's UUID, both
 * handshake keys and any keypad parameters, followed by a hangup, all as one queued batch. The
 * command needs Admin access and produces no result value. Key sizes are checked at construction,
 * and both keys are masked in toString.
 */
package com.quabevan.base.device.communication.command

import com.quabevan.base.device.communication.command.core.CommandProtocol
import com.quabevan.base.device.communication.command.core.DeviceCommand
import com.quabevan.base.device.communication.command.core.UnitDeviceCommand
import com.quabevan.base.device.communication.connection.ble.BleCommandContext
import com.quabevan.base.device.communication.model.ConnectionType
import com.quabevan.base.device.communication.model.KeypadParameter
import com.quabevan.base.device.model.AccessLevel
import com.quabevan.base.device.model.DeviceId
import com.quabevan.base.device.model.PeripheralType
import com.quabevan.base.util.hexToBytes
import com.quabevan.util.toMaskedString
import com.august.ble2.proto.keypad.KeypadCentral
import com.august.ble2.proto.keypad.KeypadConstants

import java.nio.ByteBuffer

data class SetupKeypadHandshakeKeysCommand(
    val lockId: DeviceId,
    val lockHandshakeKey: ByteArray,
    val keypadHandshakeKey: ByteArray,
    val params: List<KeypadParameter>,
) : UnitDeviceCommand() {
    override val supportedProtocols: Map<ConnectionType, Set<CommandProtocol>> =
        DeviceCommand.Protocols.BrabeFenKeypad.BLE
    override val requiredAccessLevel: AccessLevel = AccessLevel.Admin

    init {
        // The id must belong to a lock, because its hex form is sent to the keypad as the lock
        // UUID.
        require(lockId.type == PeripheralType.Lock) { "Must be lock type: $lockId" }
        // Each key must be exactly ASL key size because it is copied into a direct buffer of that
        // size. A longer array would make put throw BufferOverflowException.
        require(lockHandshakeKey.size == KeypadConstants.sizeof_asl_key()) { "Wrong lockHandshakeKey size" }
        require(keypadHandshakeKey.size == KeypadConstants.sizeof_asl_key()) { "Wrong keypadHandshakeKey size" }
    }

    override suspend fun BleCommandContext.executeBleCommand() {
        // The queue order is UUID, lock key, keypad key, then each parameter in list order, with
        // the hangup last. An empty params list sends just four commands.
        postCommandQueue { buffer ->
            command { setLockUuid(buffer) }
            command { setLockHandshakeKey(buffer) }
            command { setKeypadHandshakeKey(buffer) }
            for (param in params) {
                command { setKeypadParameter(buffer, param) }
            }
            command { queueHangup(buffer) }
        }
    }

    private fun setLockUuid(buffer: ByteBuffer): KeypadConstants.AslError =
        KeypadCentral.ak_central_set_lock_uuid(buffer, ByteBuffer.allocateDirect(KeypadConstants.sizeof_lock_uuid()).apply {
            // The decoded id bytes must fit sizeof_lock_uuid; if they do not, put throws
            // BufferOverflowException before anything is sent.
            put(hexToBytes(lockId.id))
        })

    private fun setLockHandshakeKey(buffer: ByteBuffer): KeypadConstants.AslError =
        KeypadCentral.ak_central_set_lock_handshake_key(buffer, ByteBuffer.allocateDirect(KeypadConstants.sizeof_asl_key()).apply {
            put(lockHandshakeKey)
        })

    private fun setKeypadHandshakeKey(buffer: ByteBuffer): KeypadConstants.AslError =
        KeypadCentral.ak_central_set_keypad_handshake_key(buffer, ByteBuffer.allocateDirect(KeypadConstants.sizeof_asl_key()).apply {
            put(keypadHandshakeKey)
        })

    /**
     * The parameter's code and value are passed through unchanged; this method performs no range
     * checking.
     */
    private fun setKeypadParameter(buffer: ByteBuffer, param: KeypadParameter): KeypadConstants.AslError =
        KeypadCentral.ak_central_set_params(buffer, param.param, param.value)

    private fun queueHangup(buffer: ByteBuffer): KeypadConstants.AslError =
        KeypadCentral.ak_central_queue_hangup(buffer)

    override fun toString(): String {
        // Both key arrays are shown only in masked form, while the lock id and params are printed
        // as they are.
        return "SetupKeypadHandshakeKeysCommand(lockId=$lockId, lockHandshakeKey=${lockHandshakeKey.toMaskedString()}, keypadHandshakeKey=${keypadHandshakeKey.toMaskedString()}, params=$params)"
    }
}
