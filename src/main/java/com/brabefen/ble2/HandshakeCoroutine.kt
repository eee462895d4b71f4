/*
 * Runs an online handshake that sets up an encrypted BLE session with a lock. A server produces
 * the opening packet, and the lock's reply goes back to the server in exchange for a session key
 * that initializes the ciphers. A confirmation command encrypted with that key must come back with
 * the same two random values before the session is marked Admin. Each failing step throws, so the
 * permission level is left unchanged.
 */
package com.brabefen.ble2

import com.brabefen.ble2.connection.TransmitChannel
import com.august.ble2.exceptions.BluetoothMessagingException
import com.august.ble2.proto.AugustLockProtocol
import com.quabevan.base.util.bytesToHex
import com.quabevan.base.util.hexToBytes
import org.json.JSONException
import org.json.JSONObject
import kotlin.math.abs

internal class HandshakeCoroutine constructor(
    private val deviceId: String,
    private val connection: BrabeFenBluetoothConnection,
    private val encryption: BrabeFenEncryptionV2
) {
    /**
     * BrabeFenEncryptionV2.httpInterface must already be set; otherwise this throws
     * IllegalStateException before any traffic is sent.
     */
    suspend fun execute() {
        if (BrabeFenEncryptionV2.httpInterface == null) {
            throw IllegalStateException("Can't do an online handshake without an httpInterface.  Maybe you forgot to call setHttpInterface()?")
        }

        val random = com.quabevan.util.Random.secureRandom
        val mRand1 = abs(random.nextInt())
        val mRand2 = abs(random.nextInt())
        BrabeFenEncryptionV2.logger.debug(
            "Starting HTTP request beginSecureConnection with mRand1 = {}, mRand2 = {}",
            mRand1,
            mRand2
        )
        // Any exception from the server call is rethrown as a BluetoothMessagingException that
        // carries its message.
        val packet = try {
            BrabeFenEncryptionV2.httpInterface?.beginSecureConnection(deviceId, mRand1, mRand2)
        } catch (e: Exception) {
            throw BluetoothMessagingException("Error initiating BLE communication ${e.message}")
        }

        // Execute online handshake
        val handshakeBeginBuffer = hexToBytes(packet!!)
        val handshakeBeginResponse: JSONObject =
            connection.enqueueCommandAndWait(
                "HandshakeBegin",
                handshakeBeginBuffer,
                TransmitChannel.SECURITY_CHANNEL,
                true,
                ResponseWatcher.AnyResponse()
            )
        // A reply without a hexBytes field raises JSONException, which is wrapped as
        // BluetoothMessagingException.
        val responsePacket = try {
            handshakeBeginResponse.getString("hexBytes")
        } catch (e: JSONException) {
            throw BluetoothMessagingException(e)
        }

        BrabeFenEncryptionV2.logger.debug("Starting HTTP request finalizeSecureConnection with response packet = $responsePacket")
        val hexSessionKey = try {
            BrabeFenEncryptionV2.httpInterface?.finalizeSecureConnection(deviceId, responsePacket)
        } catch (e: Exception) {
            throw BluetoothMessagingException("Error obtaining session key ${e.message}")
        }
        BrabeFenEncryptionV2.logger.debug("Successfully got session key")

        // From this point, encryptSecurityPacket uses ciphers built from the server-issued session
        // key.
        encryption.initCiphers(hexToBytes(hexSessionKey!!))

        val rand1 = abs(random.nextInt())
        val rand2 = abs(random.nextInt())

        // See if the lock accepted our encrypted message
        val scratchBuffer = AugustLockProtocol.prepareCommandBuffer()
        // Fresh random values and index 0 are written into the scratch buffer, and the lock must
        // echo the values back to show it decrypted the packet.
        val securityCommandResult =
            AugustLockProtocol.augLockCmdSecurityInitializationCommandWithIndex(
                scratchBuffer,
                rand1,
                rand2,
                0
            )
        // The result is narrowed to a signed byte before validation, so a value of 255 is checked
        // as -1.
        AugustLockProtocol.validateResult(securityCommandResult.toByte().toInt())

        val securityPacket = encryption.encryptSecurityPacket(scratchBuffer)

        val response: JSONObject =
            connection.enqueueCommandAndWait(
                "HandshakeConfirm",
                securityPacket,
                TransmitChannel.SECURITY_CHANNEL,
                true,
                ResponseWatcher.AnyResponse()
            )
        try {
            BrabeFenEncryptionV2.logger.debug("Security Packet Being sent = ", bytesToHex(securityPacket))

            val lockRand1: Int = response.getInt("rand1")
            val lockRand2: Int = response.getInt("rand2")
            // If either value differs, the lock did not read the command as sent, so the handshake
            // fails.
            if (lockRand1 != rand1 || lockRand2 != rand2) {
                throw BluetoothMessagingException(
                    "iRands from response (%d, %d) don't match iRands from command (%d,%d).",
                    lockRand1, lockRand2,
                    rand1, rand2
                )
            }
        } catch (e: JSONException) {
            throw BluetoothMessagingException(e)
        }

        // This line runs only after both values match, and it re-initializes the ciphers from the
        // same session key.
        encryption.initCiphers(hexToBytes(hexSessionKey!!))

        // Admin is granted only when every earlier step has returned without throwing.
        encryption.permissionLevel = BrabeFenEncryption.PermissionLevel.Admin
    }
}
