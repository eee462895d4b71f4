package com.quabevan.base.device.communication.connection.ble

import com.quabevan.base.device.communication.model.DeviceAuthData
import com.quabevan.base.device.communication.model.HandshakeType
import com.quabevan.base.device.model.DeviceId
import com.quabevan.network.model.InitiateBLECommunicationResponse
import com.quabevan.network.model.SessionKeyResponse

/**
 * The cloud's side of a device handshake: which handshake a lock takes, and the packets and keys
 * the cloud gives for the online ones.
 */
interface IHandshakeAdapter {

    /** The three values the cloud answers a lock's handshake reply with. */
    data class HandshakeFinalData(val rand1: Int, val rand2: Int, val slot: Int)

    fun lockHandshakeType(deviceId: DeviceId, authData: DeviceAuthData?, connectionOptions: BleConnectOptions): HandshakeType

    suspend fun getHandshakeInitialPacket(deviceId: DeviceId, rand1: Int, rand2: Int, wrongOfflineKey: String?): ByteArray

    suspend fun getHandshakeFinalData(deviceId: DeviceId, hexBytes: ByteArray): HandshakeFinalData

    suspend fun initiateBLECommunication(deviceId: DeviceId, serialNumber: String, rand1: Int, rand2: Int): InitiateBLECommunicationResponse

    suspend fun getSessionKey(deviceId: DeviceId, serialNumberKey: String, serialNumber: String): SessionKeyResponse
}
