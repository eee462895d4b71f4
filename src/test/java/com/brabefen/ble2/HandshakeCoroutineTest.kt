/*
 * Runs handshake() on a test lock connection, with a fake cloud placed in the static
 * BrabeFenEncryptionV2.httpInterface. The cloud records its begin and finalize calls and returns a
 * fixed packet and the session key. The lock records each command it is sent. It answers the begin
 * command with bytes that are passed on to finalize, and it answers any other command by
 * decrypting it with the session key and echoing the two values inside. The tests check that the
 * matching path ends with admin permission. A mismatched echo, a failing cloud or a missing cloud
 * must each throw, and none of them may grant admin. The static is cleared after each test so that
 * no cloud carries over.
 */
package com.brabefen.ble2

import com.august.ble2.exceptions.BluetoothMessagingException
import com.brabefen.ble2.connection.TransmitChannel
import com.quabevan.base.util.bytesToHex
import com.quabevan.base.util.hexToBytes
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

/** The online handshake: the cloud's packet goes to the lock, its answer back to the cloud, and the lock must echo the confirm's random values. */
class HandshakeCoroutineTest {

    /**
     * Hex of the AES key that finalize returns and that the lock side decrypts the confirm with;
     * both sides must use this same value.
     */
    private val sessionKey = "00112233445566778899aabbccddeeff"
    /**
     * One "name HEX channel" entry per command the lock was asked to send.
     */
    private val sent = mutableListOf<String>()
    private val cloudCalls = mutableListOf<String>()

    /** The cloud's side: it answers the opening packet and the session key for the lock's answer. */
    private inner class Cloud(private val failBegin: Boolean = false) : BrabeFenEncryptionV2.HttpInterface {
        override suspend fun beginSecureConnection(deviceSerialNumber: String, mRand1: Int, mRand2: Int): String {
            cloudCalls += "begin $deviceSerialNumber"
            // The call is recorded before the failure, so the test sees the cloud was asked.
            if (failBegin) throw IllegalStateException("cloud down")
            return "0a0b0c"
        }

        override suspend fun finalizeSecureConnection(deviceSerialNumber: String, responseBytes: String): String {
            cloudCalls += "finalize $deviceSerialNumber $responseBytes"
            return sessionKey
        }
    }

    /** The lock's side: it answers the cloud's packet, and echoes the confirm's values (changed by [skew]). */
    private inner class Lock(private val skew: Int = 0) : BrabeFenBluetoothConnection("H1-0001") {
        override fun disconnect() = Unit

        override suspend fun enqueueCommandAndWait(
            name: String, command: ByteArray, channel: TransmitChannel, alreadyEncrypted: Boolean, watcher: ResponseWatcher,
        ): JSONObject {
            sent += "$name ${bytesToHex(command)} $channel"
            // Only "HandshakeBegin" gets hexBytes, which the test expects to reach finalize; every
            // other command is treated as the confirm.
            return when (name) {
                "HandshakeBegin" -> JSONObject().put("hexBytes", "d00d")
                else -> {
                    // ECB with no padding needs the command to be a whole number of 16-byte
                    // blocks; otherwise doFinal throws.
                    val cipher = Cipher.getInstance("AES/ECB/NoPadding")
                    cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(hexToBytes(sessionKey), "AES"))
                    val plain = ByteBuffer.wrap(cipher.doFinal(command)).order(ByteOrder.LITTLE_ENDIAN)
                    // Reads the little-endian ints at byte offsets 1 and 5. The skew is added to
                    // rand1 only, so skew = 1 makes rand1 one off while rand2 still matches.
                    JSONObject().put("rand1", plain.getInt(1) + skew).put("rand2", plain.getInt(5))
                }
            }
        }
    }

    @After
    fun tearDown() {
        // The interface is static; without this reset, a Cloud set in one test would serve the
        // next.
        BrabeFenEncryptionV2.httpInterface = null
    }

    @Test
    fun theLockThatEchoesTheValuesGivesAnAdminSession() = runBlocking {
        BrabeFenEncryptionV2.httpInterface = Cloud()
        val lock = Lock()
        lock.handshake()

        assertEquals(BrabeFenEncryption.PermissionLevel.Admin, lock.encryption.permissionLevel)
        assertEquals(listOf("begin H1-0001", "finalize H1-0001 d00d"), cloudCalls)
        assertEquals("HandshakeBegin 0A0B0C SECURITY_CHANNEL", sent[0])
        // Exactly two commands: the begin packet and the confirm.
        assertEquals(2, sent.size)
    }

    @Test
    fun wrongOrMissingAnswersEndTheHandshakeWithoutAdmin() = runBlocking {
        BrabeFenEncryptionV2.httpInterface = Cloud()
        val skewed = Lock(skew = 1)
        try {
            skewed.handshake()
            fail("values that don't match must end the handshake")
        } catch (e: BluetoothMessagingException) {
            // The mismatch must leave the permission level null, not merely below admin.
            assertNull(skewed.encryption.permissionLevel)
        }

        // The cloud's failure to open ends it before the lock is sent anything.
        sent.clear()
        BrabeFenEncryptionV2.httpInterface = Cloud(failBegin = true)
        val unopened = Lock()
        try {
            unopened.handshake()
            fail("a cloud failure must end the handshake")
        } catch (e: BluetoothMessagingException) {
            // Nothing was sent, because the begin step failed before the lock was contacted.
            assertTrue(sent.isEmpty())
            assertNull(unopened.encryption.permissionLevel)
        }

        BrabeFenEncryptionV2.httpInterface = null
        try {
            Lock().handshake()
            fail("no cloud, no handshake")
        } catch (e: IllegalStateException) {
            // A missing cloud throws IllegalStateException rather than
            // BluetoothMessagingException, and the lock receives nothing.
            assertTrue(sent.isEmpty())
        }
    }
}
