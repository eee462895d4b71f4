package com.brabefen.luna.ble2

import com.brabefen.ble2.BrabeFenEncryptionV2
import com.quabevan.BrabeFen
import com.quabevan.base.util.bytesToHex
import com.quabevan.base.util.hexToBytes
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentHashMap

/**
 * The cloud's two steps of a lock's online handshake: the app's random values get the packet that
 * opens it (locks/initiatecomm), the lock's answer gets the lock's random values back
 * (locks/getlockrands). The session key is the app's and the lock's values together, as the lock
 * makes it too.
 */
object LockOnlineHandshakeCallback : BrabeFenEncryptionV2.HttpInterface {

    /** The app's random values of each handshake begun, by lock id, until it is finalized. */
    private val begun = ConcurrentHashMap<String, Pair<Int, Int>>()

    override suspend fun beginSecureConnection(deviceSerialNumber: String, mRand1: Int, mRand2: Int): String {
        val packet = BrabeFen.remoteRepo.coBeginSecureConnection(deviceSerialNumber, mRand1, mRand2, null)
            ?: error("Failed to begin secure connection")
        begun[deviceSerialNumber] = mRand1 to mRand2
        return bytesToHex(packet)
    }

    override suspend fun finalizeSecureConnection(deviceSerialNumber: String, responseBytes: String): String {
        val (mRand1, mRand2) = begun.remove(deviceSerialNumber) ?: error("No handshake begun with $deviceSerialNumber")
        val lockRands = BrabeFen.remoteRepo.coFinalizeSecureConnectionAndWait(deviceSerialNumber, hexToBytes(responseBytes))
            ?: error("Failed to retrieve the lock's random values")
        return bytesToHex(sessionKey(mRand1, mRand2, lockRands[0], lockRands[1]))
    }

    /** The 16-byte session key: the app's two values, then the lock's, little-endian. */
    fun sessionKey(mRand1: Int, mRand2: Int, lRand1: Int, lRand2: Int): ByteArray =
        ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putInt(mRand1).putInt(mRand2).putInt(lRand1).putInt(lRand2).array()
}
