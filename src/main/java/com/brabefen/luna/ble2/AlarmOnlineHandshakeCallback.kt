/*
 * Handles the server side of the BLE secure-connection handshake for alarms, passing each step to
 * AlarmRepository along with the device serial number. The first step trades the two random
 * numbers for a packet. The second trades the device's response for a session key. Any result that
 * is not a success becomes an IllegalStateException.
 */
package com.brabefen.luna.ble2

import com.brabefen.ble2.BrabeFenEncryptionV2
import com.brabefen.luna.Injector
import com.brabefen.luna.alarms.data.AlarmRepository
import com.brabefen.luna.alarms.data.dto.InitiateBLECommunicationRequest
import com.brabefen.luna.alarms.data.dto.SessionKeyRequest
import com.brabefen.luna.utils.AuResult

object AlarmOnlineHandshakeCallback : BrabeFenEncryptionV2.HttpInterface {
    /**
     * Resolved once from the app entry point, when the object is first accessed.
     */
    val repository: AlarmRepository = Injector.getAppEntryPoint().alarmRepository()

    @Throws(IllegalStateException::class)
    override suspend fun beginSecureConnection(deviceSerialNumber: String, mRand1: Int, mRand2: Int): String {
        val request = InitiateBLECommunicationRequest(mRand1, mRand2)
        return when (val result = repository.initiateBLECommunication(request, deviceSerialNumber)) {
            is AuResult.Success -> result.value.packet
            else -> error("Failed to begin secure connection")
        }
    }

    @Throws(IllegalStateException::class)
    override suspend fun finalizeSecureConnection(deviceSerialNumber: String, responseBytes: String): String {
        val request = SessionKeyRequest(responseBytes)
        return when (val result = repository.getSessionKey(request, deviceSerialNumber)) {
            is AuResult.Success -> result.value.sessionKey
            else -> error("Failed to retrieve session key")
        }
    }
}
