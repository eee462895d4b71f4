package com.quabevan.base.device.communication.command

import com.quabevan.base.device.communication.command.core.CommandProtocol
import com.quabevan.base.device.communication.command.core.DeviceCommand
import com.quabevan.base.device.communication.command.core.UnitDeviceCommand
import com.quabevan.base.device.communication.connection.ble.BleCommandContext
import com.quabevan.base.device.communication.model.ConnectionType
import com.quabevan.base.device.communication.notification.model.lock.SecurityErrorNotification
import com.quabevan.base.device.model.AccessLevel
import com.quabevan.base.exception.DeviceSecurityException
import com.august.ble2.proto.AugustLockProtocol
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * Removes a handshake key stored in the specified security slot.
 * 
 * ## Process
 * Sends a delete handshake key request and waits for acknowledgement that the operation completed successfully.
 * A security error notification received meanwhile fails the command.
 * 
 * @property slot The slot number containing the handshake key to delete. Must be between 1 and 510; slot 0 is rejected.
 */
public data class DeleteLockHandshakeKeyCommand(val slot: Int) : UnitDeviceCommand() {

    override val supportedProtocols: Map<ConnectionType, Set<CommandProtocol>> =
        DeviceCommand.Protocols.BrabeFenLock.BLE
    
    override val requiredAccessLevel: AccessLevel = AccessLevel.Admin
    
    init {
        require(slot != 0) { "Deleting handshake key at slot 0 is not allowed. It is too risky" }
        // `until` excludes 511, so valid slots are 1 through 510. Slot 0 is checked first so it
        // gets its own message.
        require(slot in 1 until 511) { "Wrong slot" }
    }

    override suspend fun BleCommandContext.executeBleCommand(): Unit = coroutineScope {
        // Started before the request is posted so a security error arriving at any point is
        // caught. Throwing in the collector fails this coroutineScope, which cancels the pending
        // acknowledgement wait.
        val errorJob = observeDeviceNotifications()
            .onEach { notification ->
                if (notification is SecurityErrorNotification) {
                    throw DeviceSecurityException("Security error - ${notification.command}", notification.command)
                }
            }
            .launchIn(this)

        try {
            postCommand(BleCommandContext.CommandChannel.SECURE) { buffer ->
                AugustLockProtocol.augLockCmdSecurityDeleteHandshakeKey(buffer, slot)
            }

            awaitAcknowledgement("SEC_RESPONSE_HK_BLANK_BYTES")
        } finally {
            // coroutineScope waits for its children, so the collector must be cancelled for the
            // command to return once acknowledged; finally also stops it when posting or waiting
            // throws.
            errorJob.cancel()
        }
    }
}
