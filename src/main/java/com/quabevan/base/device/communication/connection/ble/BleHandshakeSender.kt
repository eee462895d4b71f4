package com.quabevan.base.device.communication.connection.ble

import org.json.JSONObject

/**
 * Writes a handshake packet to the device and returns the device's answer.
 */
interface BleHandshakeSender {

    suspend fun sendHandshakeInitialPacket(payloadData: ByteArray, frontOfQueue: Boolean = false): JSONObject

    suspend fun sendHandshakeFinalPacket(payloadData: ByteArray, frontOfQueue: Boolean = false): JSONObject
}
