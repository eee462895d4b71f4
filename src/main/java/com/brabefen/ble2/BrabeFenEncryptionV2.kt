package com.brabefen.ble2

import java.nio.ByteBuffer
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * The session security of one link to a device: the ciphers keyed by the session key the online
 * handshake gets from the cloud, and the permission the handshake gave.
 */
class BrabeFenEncryptionV2 {

    /** The cloud's two handshake steps for a device. */
    interface HttpInterface {
        /** The packet that opens the handshake, as hex, for the device's random values. */
        suspend fun beginSecureConnection(deviceSerialNumber: String, mRand1: Int, mRand2: Int): String

        /** The session key, as hex, for the device's answer to that packet. */
        suspend fun finalizeSecureConnection(deviceSerialNumber: String, responseBytes: String): String
    }

    private var encryptCipher: Cipher? = null

    /** Null until a handshake has succeeded. */
    var permissionLevel: BrabeFenEncryption.PermissionLevel? = null

    fun initCiphers(sessionKey: ByteArray) {
        encryptCipher = Cipher.getInstance(TRANSFORMATION).apply {
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(sessionKey, "AES"))
        }
    }

    /** The command in [buffer] (from its position to its limit), zero-padded to whole blocks and encrypted. */
    fun encryptSecurityPacket(buffer: ByteBuffer): ByteArray {
        val cipher = encryptCipher ?: throw IllegalStateException("No session key yet")
        val source = buffer.duplicate()
        val bytes = ByteArray((source.remaining() + BLOCK - 1) / BLOCK * BLOCK)
        source.get(bytes, 0, source.remaining())
        return cipher.doFinal(bytes)
    }

    /** Runs the online handshake for [deviceId] on [connection]; afterwards the session is Admin. */
    internal suspend fun handshake(deviceId: String, connection: BrabeFenBluetoothConnection) {
        HandshakeCoroutine(deviceId, connection, this).execute()
    }

    companion object {
        private const val TRANSFORMATION = "AES/ECB/NoPadding"
        private const val BLOCK = 16

        @JvmField
        val logger: Logger = LoggerFactory.getLogger(BrabeFenEncryptionV2::class.java.simpleName)

        /** The cloud's handshake steps; set before a device is connected. */
        @JvmStatic
        var httpInterface: HttpInterface? = null
    }
}
