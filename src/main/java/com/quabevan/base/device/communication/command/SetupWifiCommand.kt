/*
 * Sends Wi-Fi credentials to a lock over BLE as a run of nine packets. The SSID, password and a
 * numeric security code are first encoded by the protocol library into one 108-byte parameter
 * block. That block is cut into 12-byte slices, and each slice is wrapped in an 18-byte packet
 * with a descending index. Packets are posted in order, and each waits for its acknowledgement
 * before the next is sent; the command expects an ErrorNotification as its response.
 */
package com.quabevan.base.device.communication.command

import com.quabevan.base.device.communication.command.core.CommandProtocol
import com.quabevan.base.device.communication.command.core.DeviceCommand
import com.quabevan.base.device.communication.command.core.SingleResponseCommand
import com.quabevan.base.device.communication.connection.ble.BleCommandContext
import com.quabevan.base.device.communication.model.ConnectionType
import com.quabevan.base.device.communication.notification.model.lock.ErrorNotification
import com.quabevan.base.device.model.WifiSecurity
import com.quabevan.util.toByteArray
import com.quabevan.util.toByteBuffer
import com.quabevan.util.toMaskedString
import com.august.ble2.proto.AugustLockProtocol
import java.nio.ByteBuffer

data class SetupWifiCommand @JvmOverloads constructor(
    val ssid: String,
    val password: String,
    val security: WifiSecurity = if (password.isEmpty()) {
        WifiSecurity.OPEN
    } else {
        WifiSecurity.WPA_WPA2
    },
) : SingleResponseCommand<ErrorNotification>() {

    override val supportedProtocols: Map<ConnectionType, Set<CommandProtocol>> =
        DeviceCommand.Protocols.BrabeFenLock.BLE
    override val responseTimeoutMillis = 30000L

    override suspend fun BleCommandContext.executeBleCommand() {
        val paramBuffer = ByteBuffer.allocateDirect(108)
        val ssidBuffer = ssid.toByteBuffer()
        val passBuffer = password.toByteBuffer()
        val securityCode = security.toSecurityCode().toByte()

        // The return code of each protocol call is checked with validateResult before any packet
        // is posted.
        AugustLockProtocol.validateResult(
            AugustLockProtocol.augLockWifiSetupParams(
                paramBuffer,
                ssidBuffer,
                passBuffer,
                securityCode,
                0,
                0,
                0,
            ).toByte()
        )

        val paramBytes = ByteArray(108)
        paramBuffer.get(paramBytes)
        val packetList = mutableListOf<ByteBuffer>()

        // One slice buffer is reused for every packet; 9 slices of 12 bytes make exactly the
        // 108-byte block, so the offsets run 0, 12, …, 96.
        val sliceBuff = ByteBuffer.allocateDirect(12)
        var buffCounter = 0

        // Packet index counts down from 8 to 0 while the parameter slices are taken in order
        for (idx in 8 downTo 0) {
            sliceBuff.put(paramBytes, buffCounter, 12)
            // Flipping makes the 12 bytes just written readable from position 0 by the packet
            // builder.
            sliceBuff.flip()
            buffCounter += 12

            val packet =
                ByteBuffer.allocateDirect(18)
            AugustLockProtocol.validateResult(
                AugustLockProtocol.augLockCmdWiFiSetup(packet, idx.toByte(), sliceBuff).toByte()
            )

            // Clearing resets position and limit so the next 12-byte put fits into the same
            // buffer.
            sliceBuff.clear()
            packetList.add(packet)
        }
        var paramsLeft = 8

        packetList.forEach {
            postCommand(commandPacket = it.toByteArray())
            // The post-decrement passes 8 for the first packet and counts down to 0 for the ninth,
            // matching each packet's index.
            awaitAcknowledgement("WifiSetupParamSent", paramsLeft--)
        }
    }

    // Masks the SSID and never prints the password, so logging the command does not reveal
    // credentials.
    override fun toString(): String =
        "SetupWifiCommand(ssid=${ssid.toMaskedString()}, password=<hidden>, security=$security)"
}

/**
 * Maps each security type to the numeric code passed to the parameter encoder; UNKNOWN maps to 15.
 */
internal fun WifiSecurity.toSecurityCode(): Int = when (this) {
    WifiSecurity.OPEN -> 0
    WifiSecurity.WEP -> 1
    WifiSecurity.WPA -> 2
    WifiSecurity.WPA2 -> 3
    WifiSecurity.WPA_WPA2 -> 4
    WifiSecurity.UNKNOWN -> 15
}
