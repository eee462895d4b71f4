/*
 * Writes a 16-byte handshake key into a numbered lock slot over the secure BLE channel, as an
 * admin-only command. Execution posts the upper key bytes, then the lower key bytes, then a commit
 * naming the slot, waiting for each acknowledgement in turn. A parallel watcher aborts the
 * exchange on any security error notification.
 */
package com.quabevan.base.device.communication.command

import com.quabevan.base.device.communication.command.core.CommandProtocol
import com.quabevan.base.device.communication.command.core.DeviceCommand
import com.quabevan.base.device.communication.command.core.UnitDeviceCommand
import com.quabevan.base.device.communication.connection.ble.BleCommandContext
import com.quabevan.base.device.communication.model.ConnectionType
import com.quabevan.base.device.communication.notification.model.lock.SecurityErrorNotification
import com.quabevan.base.device.model.AccessLevel
import com.quabevan.base.exception.DeviceSecurityException
import com.quabevan.util.toMaskedString
import com.august.ble2.proto.AugustLockProtocol
import java.nio.ByteBuffer
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

data class SetupLockHandshakeKeyCommand(
    val slot: Int,
    val handshakeKey: ByteArray
) : UnitDeviceCommand() {
    override val supportedProtocols: Map<ConnectionType, Set<CommandProtocol>> = DeviceCommand.Protocols.BrabeFenLock.BLE
    override val requiredAccessLevel: AccessLevel = AccessLevel.Admin

    init {
        // Slot 0 is checked first so it gets its own message; with the range check below, only
        // slots 1 through 510 pass, so 511 or -1 fails as "Wrong slot".
        if (slot == 0) throw IllegalArgumentException("Setup of handshake key at slot 0 is not allowed. It is too risky")
        if (handshakeKey.size != HANDSHAKE_KEY_SIZE) throw IllegalArgumentException("Wrong handshakeKey size")
        if (slot !in 0 until 511) throw IllegalArgumentException("Wrong slot")
    }

    override suspend fun BleCommandContext.executeBleCommand() {
        val channel = BleCommandContext.CommandChannel.SECURE
        // One buffer holding the whole key is passed to all three protocol calls.
        val byteBuffer = ByteBuffer.allocateDirect(HANDSHAKE_KEY_SIZE)
            .put(handshakeKey)

        coroutineScope {
            // Throwing here fails this child coroutine, which cancels the enclosing coroutineScope
            // and interrupts whichever post or await is running.
            val job = observeDeviceNotifications().onEach {
                when (it) {
                    // Fail fast
                    is SecurityErrorNotification -> throw DeviceSecurityException(
                        "Security error - ${it.command}",
                        it.command
                    )
                }
            }.launchIn(this)
            try {
                postCommand(channel) { buffer ->
                    AugustLockProtocol.augLockCmdSecurityWriteUpperHandshakeKeyBytes(buffer, byteBuffer)
                }
                awaitAcknowledgement("SEC_RESPONSE_HK_UPPER_BYTES")
                postCommand(channel) { buffer ->
                    AugustLockProtocol.augLockCmdSecurityWriteLowerHandshakeKeyBytes(buffer, byteBuffer)
                }
                awaitAcknowledgement("SEC_RESPONSE_HK_LOWER_BYTES")
                postCommand(channel) { buffer ->
                    AugustLockProtocol.augLockCmdSecurityCommitHandshakeKey(buffer, byteBuffer, slot)
                }
                awaitAcknowledgement("SEC_RESPONSE_HK_COMMIT_BYTES")
            } finally {
                // coroutineScope waits for every child, so without this cancel the endless
                // notification collector would keep the command from ever returning.
                job.cancel()
            }
        }
    }

    /**
     * Replaces the data-class default so the key appears only in masked form.
     */
    override fun toString(): String = "SetupLockHandshakeKeyCommand(slot=$slot, handshakeKey=${handshakeKey.toMaskedString()})"

    companion object {
        const val HANDSHAKE_KEY_SIZE = 16
    }
}
