package com.quabevan.ble2

import com.august.ble2.exceptions.BluetoothException
import com.brabefen.ble2.BrabeFenEncryptionV2
import com.quabevan.base.util.bytesToHex
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.runBlocking

/**
 * The session security of a BLE link to a lock: which handshake each lock gets and the cloud's
 * steps of the online handshake, both set for all links.
 */
class BrabeFenEncryption {

    /** Chooses the handshake a lock gets. */
    fun interface HandshakeSelector {
        fun getHandshakeStrategy(lockId: String): HandshakeType
    }

    enum class HandshakeType {
        OnlineOnly,
        PreferOffline,
    }

    /** The cloud's two steps of the online handshake. */
    interface HttpInterface {
        /** The packet that opens the handshake, for the app's two random values. */
        @Throws(InterruptedException::class)
        fun beginSecureConnection(lockId: String, mRand1: Int, mRand2: Int, intent: String?): ByteArray

        /** The session key (four values) for the lock's answer to that packet. */
        @Throws(InterruptedException::class)
        fun finalizeSecureConnection(lockId: String, responseBytes: ByteArray): IntArray
    }

    /**
     * Runs the handshake with [lockId] on [connection]'s agent, through the cloud steps set with
     * [setHttpInterface]. A lock whose selector prefers offline is given the online handshake too,
     * as the link speaks no offline one.
     */
    @Throws(BluetoothException::class)
    fun securityHandshake(connection: BrabeFenBluetoothConnection, lockId: String) {
        val agent = connection.agent as? com.brabefen.ble2.BrabeFenBluetoothConnection
            ?: throw BluetoothException("$lockId has no link to hand shake on")
        val http = httpInterface ?: throw BluetoothException("No HTTP interface for the handshake with $lockId")
        BrabeFenEncryptionV2.httpInterface = object : BrabeFenEncryptionV2.HttpInterface {
            override suspend fun beginSecureConnection(deviceSerialNumber: String, mRand1: Int, mRand2: Int): String =
                bytesToHex(http.beginSecureConnection(deviceSerialNumber, mRand1, mRand2, null))

            override suspend fun finalizeSecureConnection(deviceSerialNumber: String, responseBytes: String): String {
                val key = http.finalizeSecureConnection(deviceSerialNumber, com.quabevan.base.util.hexToBytes(responseBytes))
                val bytes = ByteBuffer.allocate(key.size * 4).order(ByteOrder.LITTLE_ENDIAN)
                key.forEach { bytes.putInt(it) }
                return bytesToHex(bytes.array())
            }
        }
        try {
            runBlocking { agent.handshake() }
        } catch (e: Exception) {
            throw e as? BluetoothException ?: BluetoothException(e)
        }
    }

    companion object {
        @Volatile
        private var handshakeSelector: HandshakeSelector? = null

        @Volatile
        private var httpInterface: HttpInterface? = null

        @JvmStatic
        fun setHandshakeSelector(selector: HandshakeSelector?) {
            handshakeSelector = selector
        }

        @JvmStatic
        fun setHttpInterface(http: HttpInterface?) {
            httpInterface = http
        }
    }
}
