/*
 * Runs the Bluetooth security handshake for locks, door position sensors and alarm hubs, and
 * returns the access level the session gets. securityHandshake picks one of three flows:
 * cloud-assisted with a serial number, lock online, or lock offline with a stored key. Each flow
 * sends an initial packet and then a final packet through handshakeSender, and it installs keys in
 * the shared cryptoProvider. The final packet carries an encrypted command with two fresh random
 * ints, and the device must echo them back. Ciphers are cleared first, then set during the
 * exchange, and set again at the end so the session can use them.
 */
package com.quabevan.base.device.communication.connection.ble

import com.quabevan.base.device.communication.CryptoProvider
import com.quabevan.base.device.communication.model.DeviceAuthData
import com.quabevan.base.device.communication.model.HandshakeType
import com.quabevan.base.device.model.AccessLevel
import com.quabevan.base.device.model.DeviceId
import com.quabevan.base.device.model.PeripheralType
import com.quabevan.base.exception.DeviceSecurityException
import com.quabevan.base.logging.BrabeFenLogging
import com.quabevan.base.logging.Logger
import com.quabevan.base.util.hexToBytes
import com.quabevan.util.Random
import com.quabevan.util.toByteArray
import com.august.ble2.proto.AugustLockProtocol
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.SecureRandom

/**
 * Holds no per-handshake state of its own: each call keeps its random values in locals and leaves
 * its key in cryptoProvider.
 */
internal class LockHandshakeStrategy(
    private val cryptoProvider: CryptoProvider,
    private val onlineAdapter: IHandshakeAdapter,
    private val handshakeSender: BleHandshakeSender
) {
    /**
     * The result depends on the path. A lock online handshake gives Admin, and so do the door
     * sensor and alarm hub. A lock offline handshake gives Admin only for slot 0. Any other device
     * type, a mismatched authData or a missing serial number throws IllegalArgumentException
     * before any packet is sent.
     */
    suspend fun securityHandshake(
        deviceId: DeviceId,
        serialNumber: String?,
        authData: DeviceAuthData?,
        connectionOptions: BleConnectOptions
    ): AccessLevel {
        val accessLevel: AccessLevel
        require(
            deviceId.type == PeripheralType.Lock ||
                        deviceId.type == PeripheralType.DoorPositionSensor ||
                        deviceId.type == PeripheralType.AlarmHub
        ) { "Unsupported device type: $deviceId" }

        // Resets the ciphers first, so no key from an earlier session is used before this path
        // sets its own.
        cryptoProvider.clearCiphers()

        when (deviceId.type) {
            PeripheralType.Lock ->  {
                // Besides the check, this smart-casts authData to LockAuthData so handshakeKey and
                // slot can be read below.
                require(authData is DeviceAuthData.LockAuthData)
                when (onlineAdapter.lockHandshakeType(deviceId, authData, connectionOptions)) {
                    HandshakeType.Online -> {
                        logger.d("Perform lock online handshake")
                        // True when no offline key is stored or an update is forced. For example,
                        // handshakeKey null gives true. A key that is present with
                        // forceOfflineKeyUpdate null gives false, because null is not equal to
                        // true.
                        val needsOfflineKeyToBeReported: Boolean? =
                            authData.handshakeKey == null || connectionOptions.forceOfflineKeyUpdate == true;
                        lockOnlineHandshake(
                            deviceId = deviceId,
                            shouldReportOfflineKeyToBeUpdated = needsOfflineKeyToBeReported
                        )
                        accessLevel = AccessLevel.Admin
                    }
                    HandshakeType.Offline -> {
                        logger.d("Perform lock offline handshake")
                        // The offline path cannot run without both the stored key and its slot, so
                        // a missing value throws here before anything is sent.
                        val handshakeKeyNonNullable = requireNotNull(authData.handshakeKey)
                        val slotNonNullable = requireNotNull(authData.slot)
                        offlineHandshake(
                            handshakeKey = handshakeKeyNonNullable,
                            slot = slotNonNullable
                        )
                        // For example, slot 0 maps to Admin, while slot 3 maps to Normal.
                        accessLevel = if (authData.slot == 0) {
                            AccessLevel.Admin
                        } else {
                            AccessLevel.Normal
                        }
                    }
                }
            }
            PeripheralType.AlarmHub,
            PeripheralType.DoorPositionSensor -> {
                // Only checks the type. This flow uses deviceId and serialNumber, not the auth
                // data contents.
                require(authData is DeviceAuthData.LockAuthData)
                requireNotNull(serialNumber)
                onlineHandshakeWithSerial(deviceId, serialNumber)
                accessLevel = AccessLevel.Admin
            }
            else -> throw IllegalStateException(
                "Device type : ${deviceId.type} not supported for handshake"
            )
        }
        return accessLevel
    }

    /**
     * The logger and the SecureRandom are shared by every instance.
     */
    private companion object {
        val logger: Logger = BrabeFenLogging.getLogger("LockHandshakeStrategy")
        val secureRandom: SecureRandom = SecureRandom()
    }

    /**
     * The cloud builds the initial packet from rand1 and rand2, and the device's hex reply goes
     * back to the cloud, which returns the session key. The device must then echo rand3 and rand4
     * from a command encrypted with that key.
     */
    private suspend fun onlineHandshakeWithSerial(deviceId: DeviceId, serialNumber: String) {
        logger.i("Beginning online handshake...")
        val rands: Pair<Int, Int> = Random.secureRandom.run {   // Generate rands 1 and 2 for future use
            val rand1 = this.nextInt()
            val rand2 = this.nextInt()
            Pair(rand1, rand2)
        }

        //  Initiate BLE communication through the cloud
        val initiateBleCommunication = onlineAdapter.initiateBLECommunication(
            deviceId = deviceId,
            serialNumber = serialNumber,
            rand1 = rands.first,
            rand2 = rands.second
        )

        //  ----- Transmit the cloud packet to the device (BLE) and receive its hex bytes
        val serialNumberKey = handshakeSender.sendHandshakeInitialPacket(
            payloadData = hexToBytes(initiateBleCommunication.packet),
        )

        //  Get session key from cloud
        val sessionKey = onlineAdapter.getSessionKey(
            deviceId = deviceId,
            serialNumberKey = serialNumberKey.getString("hexBytes"),
            serialNumber = serialNumber,
        )
        //  ----- Capture response from Cloud and obtain the sessionKey
        cryptoProvider.initCiphers(hexToBytes(sessionKey.sessionKey))  // Init ciphers with the new sessionKey
        // These must come back unchanged in the device's final reply, which proves the device
        // holds the same session key.
        val rands2 = Random.secureRandom.run {   // Generate rand3 and rand4
            val rand3 = this.nextInt()
            val rand4 = this.nextInt()
            Pair(rand3, rand4)
        }

        val commandBuffer = AugustLockProtocol.prepareCommandBuffer()
        // Index 0 is passed as the slot here, whereas the other flows pass a real slot.
        // validateResult checks the protocol call's return code.
        AugustLockProtocol.validateResult(AugustLockProtocol.augLockCmdSecurityInitializationCommandWithIndex(commandBuffer, rands2.first, rands2.second, 0.toByte()).toByte())  // Prepare the subCMD
        val subCMD = cryptoProvider.encrypt(
            commandBuffer.toByteArray(),
            CryptoProvider.DataType.SECURE
        )

        val response = handshakeSender.sendHandshakeFinalPacket(
            payloadData = subCMD,
        )
        val responseRand1 = response.getInt("rand1")
        val responseRand2 = response.getInt("rand2")
        // A mismatch aborts the handshake with DeviceSecurityException, and the session key is not
        // re-applied.
        if (responseRand1 != rands2.first || responseRand2 != rands2.second) {
            throw DeviceSecurityException("Rand values don't match")
        }
        // Sets the ciphers up again from the same key, so the session starts from a fresh state
        // and not from the state the handshake exchange left behind.
        cryptoProvider.initCiphers(hexToBytes(sessionKey.sessionKey))   // Re-init cyphers with sessionKey
    }



    //Needs the current handshake key and current slot
    private suspend fun offlineHandshake(handshakeKey: ByteArray, slot: Int) {
        // Uses only the stored key and the device. The mobile-key command carrying randA, randB
        // and the slot is encrypted with the stored key. The device answers with randC and randD,
        // and all four values form keyA.
        logger.i("Beginning handshake using the offline key...")
        val randA: Int = secureRandom.nextInt()
        val randB: Int = secureRandom.nextInt()

        //  Build the mobile key command and encrypt it with the offline handshake key
        val requiredCommands = AugustLockProtocol.prepareCommandBuffer()
        // slot.toByte() keeps the low 8 bits, so slot 200 becomes -56.
        AugustLockProtocol.validateResult(AugustLockProtocol.augLockCmdSecuritySendMobileKeyWithIndex(requiredCommands, randA, randB, slot.toByte()).toByte())
        // Must run before the encrypt call below, so the first command is sealed with the stored
        // offline key.
        cryptoProvider.initCiphers(handshakeKey)
        val encryptionCommand = cryptoProvider.encrypt(
            requiredCommands.toByteArray(),
            CryptoProvider.DataType.SECURE
        )
        //  ----- Transmit the encrypted command to the device (BLE)
        val responseDeviceBundle = handshakeSender.sendHandshakeInitialPacket(
            payloadData = encryptionCommand,
        )

        //  ----- Capture response from device and obtain the randC and randD
        val randC = responseDeviceBundle.getInt("rand1")
        // Both values come from the device's reply to the initial packet and become the last 8
        // bytes of keyA.
        val randD = responseDeviceBundle.getInt("rand2")

        //  ----- Init cipher with keyA built from randA, randB, randC and randD
        val keyA = ByteBuffer.allocate(16).apply {
            // Four ints of 4 bytes each fill the 16-byte key exactly. In little-endian order,
            // randA = 1 is written as 01 00 00 00 at bytes 0 to 3.
            order(ByteOrder.LITTLE_ENDIAN)
            putInt(randA)
            putInt(randB)
            putInt(randC)
            putInt(randD)
        }.array()
        cryptoProvider.initCiphers(keyA)


        // These are fresh values for the verification round, kept apart from the values used to
        // build the key.
        val randY = secureRandom.nextInt()
        val randZ = secureRandom.nextInt()


        val commandBuffer = AugustLockProtocol.prepareCommandBuffer()
        AugustLockProtocol.validateResult(AugustLockProtocol.augLockCmdSecurityInitializationCommandWithIndex(commandBuffer, randY, randZ, slot.toByte()).toByte())
        val cmdEnc = cryptoProvider.encrypt(
            commandBuffer.toByteArray(),
            CryptoProvider.DataType.SECURE
        )
        //  ----- Transmit subCMD to the device (BLE)
        val response = handshakeSender.sendHandshakeFinalPacket(
            payloadData = cmdEnc,
        )

        val responseRand1 = response.getInt("rand1")
        val responseRand2 = response.getInt("rand2")
        // An echo that differs from what was sent shows the device derived a different keyA, so
        // the handshake fails.
        if (responseRand1 != randY || responseRand2 != randZ) {
            throw DeviceSecurityException("Rand values don't match")
        }
        // Sets the ciphers up again with keyA, which stays as the session key after the handshake.
        cryptoProvider.initCiphers(keyA)
    }
    /**
     * The cloud supplies the initial packet and, from the device's hex reply, returns rand1, rand2
     * and slot. keyA is built from the local and cloud values, and the flow ends with the same
     * echo check as the offline path.
     */
    private suspend fun lockOnlineHandshake(deviceId: DeviceId, shouldReportOfflineKeyToBeUpdated: Boolean?) {

        logger.i("Beginning online handshake...")
        // Local Random numbers
        val randResult: Pair<Int, Int> = Random.secureRandom.run {   // Generate local random number randX, randY
            val randX = this.nextInt()
            val randY = this.nextInt()
            Pair(randX, randY)
        }

        // The marker is sent only when the flag is exactly true. A false or null flag leaves it
        // null.
        val wrongOfflineKey: String? =
            if (shouldReportOfflineKeyToBeUpdated == true) "wrong_offline_key" else null

        //  ---- Get from Cloud Handshake Init Data
        val handshakeInitData = onlineAdapter.getHandshakeInitialPacket(
            deviceId = deviceId,
            rand1 = randResult.first,
            rand2 = randResult.second,
            wrongOfflineKey = wrongOfflineKey,
        )
        val responseDeviceBundle = handshakeSender.sendHandshakeInitialPacket(
            payloadData = handshakeInitData,
        )

        //  ----- Capture response from device and obtain its hex bytes
        val serialNumberKey = responseDeviceBundle.getString("hexBytes")
        // The device's reply arrives as a hex string and is turned into raw bytes before being
        // forwarded to the cloud.
        val arrayOfBytes = hexToBytes(serialNumberKey)
        val handshakeFinalData = onlineAdapter.getHandshakeFinalData(
            deviceId = deviceId,
            hexBytes = arrayOfBytes,
        )

        //  ----- Init cipher with keyA built from the local and the cloud rands
        val keyA = ByteBuffer.allocate(16).apply {
            // The layout matches the offline path: the local values fill bytes 0 to 7 and the
            // cloud values fill bytes 8 to 15, each in little-endian order.
            order(ByteOrder.LITTLE_ENDIAN)
            putInt(randResult.first)
            putInt(randResult.second)
            putInt(handshakeFinalData.rand1)
            putInt(handshakeFinalData.rand2)
        }.array()

        cryptoProvider.initCiphers(keyA)

        //  ---- Generate new local random numbers
        val rand1Rand2 = Random.secureRandom.run {
            val rand1 = this.nextInt()
            val rand2 = this.nextInt()
            Pair(rand1, rand2)
        }

        val commandBuffer = AugustLockProtocol.prepareCommandBuffer()
        // The slot index comes from the cloud's final data, not from the stored auth data.
        AugustLockProtocol.validateResult(AugustLockProtocol.augLockCmdSecurityInitializationCommandWithIndex(commandBuffer, rand1Rand2.first, rand1Rand2.second, handshakeFinalData.slot.toByte()).toByte())
        val cmdEnc = cryptoProvider.encrypt(
            commandBuffer.toByteArray(),
            CryptoProvider.DataType.SECURE
        )

        //  ----- Transmit subCMD to the device (BLE)

        val response = handshakeSender.sendHandshakeFinalPacket(
            payloadData = cmdEnc,
        )
        val responseRand1 = response.getInt("rand1")
        val responseRand2 = response.getInt("rand2")
        // Verifies that the device decrypted the command with the same keyA.
        if (responseRand1 != rand1Rand2.first || responseRand2 != rand1Rand2.second) {
            throw DeviceSecurityException("Rand values don't match")
        }
        // Sets the ciphers up again with keyA so the session starts from a fresh cipher state.
        cryptoProvider.initCiphers(keyA)
    }

}
