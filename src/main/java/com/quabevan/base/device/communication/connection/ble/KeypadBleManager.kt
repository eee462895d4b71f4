/*
 * Connects to a keypad peripheral over BLE by driving the KeypadCentral state machine and serving
 * its HAL callbacks. authenticate runs performHandshake, which allocates the state machine's
 * direct buffers, installs a fresh KeypadHalCallbacks, steps the connection event and then checks
 * that the state reached AK_STATE_AUTHENTICATED. Incoming secure notifications are fed in as
 * ASL_EVENT_INDICATE_SEC steps, and completed messages are decoded into strings. Commands are
 * prepared into the state machine's queue and sent with an ASL_EVENT_WRITE_SEC step; the state
 * machine writes packets back through the HAL, which blocks on GATT writes. State machine calls
 * and HAL setup run on one shared single-thread dispatcher, and akStateFlow mirrors the latest
 * state read back.
 */
package com.quabevan.base.device.communication.connection.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import android.util.Log
import com.quabevan.base.device.communication.DeviceCommandHook
import com.quabevan.base.device.communication.command.core.CommandProtocol
import com.quabevan.base.device.communication.command.core.DeviceCommand
import com.quabevan.base.device.communication.command.core.RapidResultCommand
import com.quabevan.base.device.communication.connection.ble.BleCommandContext.CommandChannel
import com.quabevan.base.device.communication.connection.ble.BleCommandContext.CommandQueueContext
import com.quabevan.base.device.communication.connection.ble.firmwareUpdate.BleFirmwareUpdateTask
import com.quabevan.base.device.communication.connection.ble.firmwareUpdate.EuropaFirmwareUpdateTask
import com.quabevan.base.device.communication.connection.ble.firmwareUpdate.MercuryFirmwareUpdateTask
import com.quabevan.base.device.communication.model.ConnectionState
import com.quabevan.base.device.communication.model.ConnectionType
import com.quabevan.base.device.communication.model.DeviceAuthData
import com.quabevan.base.device.communication.model.DeviceAuthData.KeypadAuthData
import com.quabevan.base.device.communication.model.DisconnectionReason
import com.quabevan.base.device.communication.model.isNotConnected
import com.quabevan.base.device.communication.util.requireCharacteristic
import com.quabevan.base.device.model.AccessLevel
import com.quabevan.base.device.model.DeviceEventSink
import com.quabevan.base.device.model.DeviceId
import com.quabevan.base.device.model.PeripheralType
import com.quabevan.base.exception.BrabeFenException
import com.quabevan.base.exception.DeviceOperationException
import com.quabevan.base.exception.UnsupportedDeviceTypeException
import com.quabevan.base.logging.BrabeFenLogging
import com.quabevan.base.logging.Logger
import com.quabevan.base.provider.BluetoothStateProvider
import com.quabevan.base.provider.IDeviceDataProvider
import com.quabevan.base.util.threadFactory
import com.quabevan.model.data.capabilities.Capabilities.KeypadCapabilities
import com.quabevan.sdkConfig
import com.quabevan.util.awaitValue
import com.quabevan.util.toByteArray
import com.quabevan.util.toDataString
import com.august.ble2.proto.keypad.KeypadCentral
import com.august.ble2.proto.keypad.KeypadCentral.AslCryptoState
import com.august.ble2.proto.keypad.KeypadCentral.StateMachineHolder
import com.august.ble2.proto.keypad.KeypadConstants
import com.august.ble2.proto.keypad.KeypadConstants.AkState
import com.august.ble2.proto.keypad.KeypadConstants.AslError
import com.august.ble2.proto.keypad.KeypadConstants.AslEvent
import com.august.ble2.proto.keypad.KeypadHAL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import java.security.SecureRandom
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Supplies the keypad-specific parts of BaseBleManager: the handshake, the GATT services,
 * notification decoding, command posting and firmware update task selection.
 */
@Suppress("DEPRECATION")
internal class KeypadBleManager(
    deviceId: DeviceId,
    context: Context,
    override val deviceDataProvider: IDeviceDataProvider,
    override val bluetoothStateProvider: BluetoothStateProvider,
    commandHook: DeviceCommandHook,
    deviceEventSink: DeviceEventSink
) :
    BaseBleManager(
        deviceId = deviceId,
        commandHook = commandHook,
        deviceEventSink = deviceEventSink,
        context = context
    ) {

    init {
        // Any other peripheral type fails construction with IllegalArgumentException.
        require(deviceId.type == PeripheralType.Keypad) { "Unsupported device type: $deviceId" }
    }

    override val log: Logger
        get() = logger
    /**
     * Commands run here must use this protocol's block shapes; invokeCommandBlock,
     * invokeCommandQueueBlock and KeypadCommandQueueContext.command reject other result types with
     * IllegalStateException.
     */
    override val commandProtocol: CommandProtocol = CommandProtocol.BRABEFEN_KEYPAD
    override val keepConnectionAliveIntervalMillis: Long = 0

    /**
     * Passive holder for the state machine objects.
     */
    private val stateMachineHolder = StateMachineHolder()

    /**
     * Starts as null and is written only by updateAkState, so it holds the last state that
     * syncStateMachineState read back; awaitAuthenticatedState suspends on it.
     */
    private val akStateFlow = MutableStateFlow<AkState?>(null)
    /**
     * performHandshake resets this to false and waits up to 7 s for it; it becomes true when a
     * notification step returns ASL_ERR_NO_MESSAGES. It also lets updateAkState log non-error
     * state changes.
     */
    private val secureFlowFlag = MutableStateFlow(false)

    /**
     * One instance is shared by all commands; its command() hands each step to
     * runStateMachineCommand.
     */
    private val commandQueueContext = KeypadCommandQueueContext()

    /**
     * Lets only one non-rapid command at a time wait for authentication and run.
     */
    private val commandExecutionMutex = Mutex()

    /**
     * Replaced at each handshake after the previous instance's callback pointers are cleaned up.
     */
    private var keypadHal: KeypadHalCallbacks? = null

    /**
     * Created on the first CBC encrypt call from the session's key and encrypt_iv, then reused so
     * that CBC chaining carries over between packets. performHandshake sets it back to null so
     * that a new session builds a new cipher.
     */
    @Volatile
    var encryptCipher: Cipher? = null

    /**
     * Same lifecycle as encryptCipher, built with decrypt_iv in DECRYPT_MODE.
     */
    @Volatile
    var decryptCipher: Cipher? = null

    /**
     * Callbacks the state machine calls during a step. Most of them first refresh akState via
     * syncStateMachineState, so state changes are seen while a step is still in progress.
     */
    private inner class KeypadHalCallbacks : KeypadHAL() {
        /**
         * Serves the state machine's random number requests from the shared SecureRandom.
         */
        override fun ak_hal_trng(): Int {
            syncStateMachineState()
            return secureRandom.nextInt()
        }

        /**
         * Blocks the calling thread until the GATT write completes or 5 s pass, and reports
         * failure as ASL_ERR_GENERIC rather than throwing.
         */
        override fun ak_hal_write_char(packet: ByteBuffer): AslError {
            syncStateMachineState()
            log.d("[ak_hal_write_char] Sending packet to the keypad...")
            val secureWriteCharacteristics = getSecureWriteCharacteristic()
            return writeCharacteristicSync(secureWriteCharacteristics, packet, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)
        }

        /**
         * The active firmware update task is told about the write with 0 bytes on the COMMAND
         * channel, whatever the write result was.
         */
        override fun ak_hal_write_ota_command_char(packet: ByteBuffer): AslError {
            val result = writeCharacteristicSync(getOtaCommandCharacteristic(), packet, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)
            getActiveFirmwareUpdateTask()?.onOtaPacketWritten(0, BleOtaChannel.COMMAND)
            syncStateMachineState()
            return result
        }

        /**
         * The byte count is read from remaining() before the packet is passed to the write, and it
         * is reported on the DATA channel even when the write returns an error.
         */
        override fun ak_hal_write_ota_data_char(packet: ByteBuffer): AslError {
            val bytesUploaded = packet.remaining()
            val result = writeCharacteristicSync(getOtaDataCharacteristic(), packet, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)
            getActiveFirmwareUpdateTask()?.onOtaPacketWritten(bytesUploaded, BleOtaChannel.DATA)
            syncStateMachineState()
            return result
        }

        /**
         * This callback and the three after it only log and refresh the mirrored state.
         */
        override fun ak_hal_lock_handshake_key_set() {
            log.d("[ak_hal_lock_handshake_key_set] The lock handshake key has been updated on the Mercury keypad")
            syncStateMachineState()
        }

        override fun ak_hal_keypad_handshake_key_set() {
            log.d("[ak_hal_keypad_handshake_key_set] The keypad handshake key has been updated on the Mercury keypad")
            syncStateMachineState()
        }

        override fun ak_hal_configuration_complete() {
            log.d("[ak_hal_configuration_complete] The Mercury keypad has been configured successfully")
            syncStateMachineState()
        }

        override fun ak_hal_lock_uuid_set() {
            log.d("[ak_hal_lock_uuid_set] The lock UUID has been updated on the Mercury keypad")
            syncStateMachineState()
        }

        /**
         * Only detaches this callback object from the state machine; nothing here issues a GATT
         * disconnect.
         */
        override fun ak_hal_terminate_connection() {
            log.d("[ak_hal_terminate_connection] Keypad state machine wants to drop the current Bluetooth connection")
            syncStateMachineState()
            cleanupCallbackPointers()
        }

        /**
         * Each error is caught and returned as ASL_ERR_GENERIC, so the state machine gets an error
         * code instead of an exception. The result is written from the start of clearText because
         * of the rewind.
         */
        override fun asl_hal_aes128_cbc_decrypt(
            aslCryptoStateBytes: ByteBuffer,
            cipherText: ByteBuffer,
            clearText: ByteBuffer
        ): AslError {
            syncStateMachineState()
            try {
                if (decryptCipher == null) {
                    log.v("Initializing the CBC decrypt cipher")
                    val cryptoState = AslCryptoState(aslCryptoStateBytes)

                    val clearStateSecretKeySpec = SecretKeySpec(cryptoState.key, /*algorithm*/ "AES")
                    decryptCipher = Cipher.getInstance("AES/CBC/NoPadding").apply {
                        init(Cipher.DECRYPT_MODE, clearStateSecretKeySpec, IvParameterSpec(cryptoState.decrypt_iv))
                    }

                }

                // cipherUpdate passes only the first 16 bytes through the cipher. Any later bytes
                // are copied unchanged.
                val decryptedText = cipherUpdate(decryptCipher!!, cipherText.toByteArray())
                clearText.rewind()
                clearText.put(decryptedText)
                return AslError.ASL_SUCCESS
            } catch (e: Exception) {
                log.e(e, "Failed to decrypt packet")
                return AslError.ASL_ERR_GENERIC
            }
        }

        /**
         * Mirrors the CBC decrypt path but uses encrypt_iv and the encryptCipher field.
         */
        override fun asl_hal_aes128_cbc_encrypt(
            aslCryptoStateBytes: ByteBuffer,
            clearText: ByteBuffer,
            cipherText: ByteBuffer
        ): AslError {
            syncStateMachineState()
            try {
                if (encryptCipher == null) {
                    log.v("Initializing the CBC encrypt cipher")
                    val cryptoState = AslCryptoState(aslCryptoStateBytes)

                    val clearStateSecretKeySpec = SecretKeySpec(cryptoState.key, /*algorithm*/ "AES")
                    encryptCipher = Cipher.getInstance("AES/CBC/NoPadding").apply {
                        init(Cipher.ENCRYPT_MODE, clearStateSecretKeySpec, IvParameterSpec(cryptoState.encrypt_iv))
                    }
                }

                val encryptText = cipherUpdate(encryptCipher!!, clearText.toByteArray())
                cipherText.rewind()
                cipherText.put(encryptText)
                return AslError.ASL_SUCCESS
            } catch (e: Exception) {
                log.e(e, "Failed to encrypt packet")
                return AslError.ASL_ERR_GENERIC
            }
        }

        /**
         * Builds a new ECB cipher from the supplied handshake key on every call, so no state
         * carries over between calls.
         */
        override fun asl_hal_aes128_ecb_decrypt(
            handshakeKey: ByteBuffer,
            cipherText: ByteBuffer,
            clearText: ByteBuffer
        ): AslError {
            syncStateMachineState()
            try {
                val handshakeKeySpec = SecretKeySpec(handshakeKey.toByteArray(), "AES")
                val cipher = Cipher.getInstance("AES/ECB/NoPadding").apply {
                    init(Cipher.DECRYPT_MODE, handshakeKeySpec)
                }
                val decryptedText = cipherUpdate(cipher, cipherText.toByteArray())
                clearText.rewind()
                clearText.put(decryptedText)
                return AslError.ASL_SUCCESS
            } catch (e: Exception) {
                log.e(e, "Failed to decrypt packet")
                return AslError.ASL_ERR_GENERIC
            }
        }

        /**
         * Same as the ECB decrypt callback, in ENCRYPT_MODE.
         */
        override fun asl_hal_aes128_ecb_encrypt(
            handshakeKey: ByteBuffer,
            clearText: ByteBuffer,
            cipherText: ByteBuffer
        ): AslError {
            syncStateMachineState()
            try {
                val handshakeKeySpec = SecretKeySpec(handshakeKey.toByteArray(), "AES")
                val cipher = Cipher.getInstance("AES/ECB/NoPadding").apply {
                    init(Cipher.ENCRYPT_MODE, handshakeKeySpec)
                }
                val encryptedText = cipherUpdate(cipher, clearText.toByteArray())
                cipherText.rewind()
                cipherText.put(encryptedText)
                return AslError.ASL_SUCCESS
            } catch (e: Exception) {
                log.e(e, "Failed to encrypt packet")
                return AslError.ASL_ERR_GENERIC
            }
        }
    }

    /**
     * Throws IllegalArgumentException unless authData is KeypadAuthData with a handshake key. A
     * successful handshake always yields Admin, and any handshake exception propagates to the
     * caller.
     */
    override suspend fun authenticate(
        authData: DeviceAuthData?,
        connectionOptions: BleConnectOptions
    ): AccessLevel {
        require(authData is KeypadAuthData && authData.handshakeKey != null)
        performHandshake(authData.handshakeKey)
        return AccessLevel.Admin
    }

    /**
     * A failed attempt never discards the auth data, whatever the attempt number.
     */
    override fun shouldDiscardAuthDataOnFailure(authAttempt: Int): Boolean = false

    override fun onDisconnectRequest(isConnectionReady: Boolean) {
        // no op
    }

    /**
     * Makes sure a new connection starts at least 1250 ms after a disconnect. For example, if the
     * device disconnected 400 ms ago it waits 850 ms. After 2000 ms the value is negative and
     * delay returns at once. While still disconnecting it waits the full 1250 ms. NONE and all
     * other states return without waiting.
     */
    override suspend fun onConnectAsyncCall() {
        val connectionState = currentConnectionState
        if (connectionState == ConnectionState.NONE) return

        val minDisconnectedTimeMillis = 1250L
        val timeToWait = when (connectionState) {
            is ConnectionState.Disconnecting -> minDisconnectedTimeMillis
            is ConnectionState.IsDisconnected -> {
                val disconnectTimeMillis = connectionState.timestamp
                val disconnectedTimeMillis = System.currentTimeMillis() - disconnectTimeMillis
                minDisconnectedTimeMillis - disconnectedTimeMillis
            }
            else -> return
        }
        delay(timeToWait)
    }

    /**
     * A RapidResultCommand skips both the mutex and the authentication wait. Every other command
     * waits under the lock for AK_STATE_AUTHENTICATED and throws DeviceOperationException after
     * 120 s.
     */
    override suspend fun runWithCommandExecutionMutex(
        command: DeviceCommand<*>,
        checkIntervalMillis: Long,
        block: suspend () -> Unit
    ) {
        // Rapid result commands run at once, without the mutex and without waiting for the authenticated state
        if (command is RapidResultCommand) {
            block()
            return
        }
        commandExecutionMutex.withLock {
            // The wait happens inside the lock, so commands queued behind this one wait too.
            val authenticated = withTimeoutOrNull(120_000L) { // Wait up to 120 sec
                awaitAuthenticatedState()
            }
            if (authenticated == null) {
                throw DeviceOperationException("Timed out - state machine is busy")
            }

            block()
        }
    }

    /**
     * Each call replaces all four state machine buffers, so any earlier session state is dropped
     * before init.
     */
    private suspend fun performHandshake(handshakeKey: ByteArray) {
        // 1. Allocate state machine
        stateMachineHolder.asl_state_machine = ByteBuffer.allocateDirect(KeypadConstants.sizeof_asl_state_machine())
        // The handshake key is copied into the direct key buffer, which is then handed to
        // asl_state_machine_init.
        stateMachineHolder.asl_key = ByteBuffer.allocateDirect(KeypadConstants.sizeof_asl_key()).apply { put(handshakeKey) }
        stateMachineHolder.asl_crypto_state = ByteBuffer.allocateDirect(KeypadConstants.sizeof_asl_crypto_state())
        stateMachineHolder.ak_command_queue = ByteBuffer.allocateDirect(KeypadConstants.sizeof_ak_command_queue())

        with(stateMachineHolder) {
            // 2. Initialize state machine
            val initResult = KeypadCentral.asl_state_machine_init(
                asl_state_machine,
                asl_key,
                asl_crypto_state,
                ak_command_queue
            )
            if (initResult != AslError.ASL_SUCCESS) {
                throw DeviceOperationException("asl_state_machine_init failed with error $initResult")
            }
        }

        // Resetting before the first step ensures that the wait below is released only by a
        // message from this session.
        secureFlowFlag.value = false

        // Runs on the shared single-thread dispatcher, so it cannot interleave with notification
        // steps or command posts, which use the same dispatcher.
        withContext(stateMachineDispatcher) {
            // 3. Initialize Ecosystem's HAL
            keypadHal?.cleanupCallbackPointers()
            encryptCipher = null
            decryptCipher = null
            keypadHal = KeypadHalCallbacks().apply {
                initCallbackPointers()
            }

            // 4. Start negotiation
            syncStateMachineState()
            // A failed start step is only logged here; the state check at the end decides the
            // outcome.
            val startResult = KeypadCentral.ak_central_step(stateMachineHolder.asl_state_machine, AslEvent.ASL_EVENT_CONNECTION, null)
            if (startResult != AslError.ASL_SUCCESS) {
                log.e("ak_central_step ASL_EVENT_CONNECTION failed with error $startResult")
            }

            // 5. Wait for Secure flow
            withTimeoutOrNull(7_000L) {
                secureFlowFlag.awaitValue(true)
            }

            syncStateMachineState()
            // Any state other than AK_STATE_AUTHENTICATED, including null, fails the handshake
            // with the state in the message.
            if (akState != AkState.AK_STATE_AUTHENTICATED) {
                throw DeviceOperationException("Authentication failed. State=$akState")
            }
        }
    }

    private suspend fun awaitAuthenticatedState() {
        akStateFlow.awaitValue(AkState.AK_STATE_AUTHENTICATED)
    }

    /**
     * Throws NullPointerException if the secure service is missing. requireCharacteristic handles
     * each characteristic.
     */
    @SuppressLint("MissingPermission")
    override fun initRequiredServices(gatt: BluetoothGatt) {
        val secureService = gatt.getService(KeypadConstants.Uuids.secureService)!!
        setSecureReadCharacteristic(
            secureService.requireCharacteristic(KeypadConstants.Uuids.secureReadCharacteristic)
        )
        setSecureWriteCharacteristic(
            secureService.requireCharacteristic(KeypadConstants.Uuids.secureWriteCharacteristic)
        )
    }

    /**
     * A missing OTA service leaves both OTA characteristics null. The result is true only when
     * both characteristics were found.
     */
    override fun initOptionalServices(gatt: BluetoothGatt): Boolean {
        val otaService = gatt.getService(KeypadConstants.Uuids.otaService)
        setOtaCommandCharacteristic(otaService?.getCharacteristic(KeypadConstants.Uuids.otaCommandCharacteristic))
        setOtaDataCharacteristic(otaService?.getCharacteristic(KeypadConstants.Uuids.otaDataCharacteristic))
        return getOtaCommandCharacteristic() != null && getOtaDataCharacteristic() != null
    }

    /**
     * Only secure notifications are accepted; a non-secure one throws
     * UnsupportedOperationException. When not connected it returns null without stepping the state
     * machine.
     */
    override suspend fun handleReceivedNotificationData(data: ByteArray, secure: Boolean): String? {
        if (!secure) throw UnsupportedOperationException()
        if (currentConnectionState.isNotConnected(false)) {
            return null
        }
        val inBuffer = ByteBuffer.allocateDirect(data.size).put(data)

        // Notify Ecosystems Keypad state machine
        val indicateResult = withContext(stateMachineDispatcher) {
            KeypadCentral.ak_central_step(stateMachineHolder.asl_state_machine, AslEvent.ASL_EVENT_INDICATE_SEC, inBuffer)
        }
        // This runs outside the dispatcher, which is one reason updateAkState is synchronized.
        syncStateMachineState()

        var result: String? = null
        // ASL_SUCCESS means the packet was consumed with nothing to return. ASL_ERR_NO_MESSAGES
        // means a complete message is ready to parse. Any other code is treated as a protocol
        // failure: the connection is dropped asynchronously and null is returned.
        val success: Boolean = when (indicateResult) {
            AslError.ASL_SUCCESS -> {
                // No op
                true
            }
            AslError.ASL_ERR_NO_MESSAGES -> {
                // Setting the flag here releases the 7 s wait in performHandshake.
                secureFlowFlag.value = true
                // Retrieve decoded Ecosystems Keypad packet
                result = decodeNotificationData(inBuffer)
                true
            }
            else -> {
                log.e("Keypad state machine ASL_EVENT_INDICATE_SEC error: $indicateResult, data=${data.toDataString()}")
                disconnectAsync(DisconnectionReason.FATAL_PROTOCOL_ERROR)
                false
            }
        }
        if (success && sdkConfig.traceBleOperations) {
            log.v("Keypad state machine ASL_EVENT_INDICATE_SEC result: $indicateResult, data=${data.toDataString()}")
        }
        return result
    }

    /**
     * Parses into a 512-byte buffer and keeps the bytes before the first zero as UTF-8. For
     * example, a 7-byte text followed by zeros yields those 7 bytes. With no zero, all 512 bytes
     * are used. A parse error throws BrabeFenException.
     */
    private suspend fun decodeNotificationData(packet: ByteBuffer): String {
        val outBuffer = ByteBuffer.allocateDirect(512)
        val result = withContext(stateMachineDispatcher) {
            KeypadCentral.ak_state_command_parse_packet(stateMachineHolder.asl_state_machine, packet, outBuffer)
        }
        if (result != AslError.ASL_SUCCESS) {
            throw BrabeFenException("Can't decode notification data. Error=$result")
        }
        val jsonBinBytes = ByteArray(512)
        outBuffer.get(jsonBinBytes)
        val zeroOffset = jsonBinBytes.indexOfFirst { it == 0.toByte() }.let {
            if (it == -1) jsonBinBytes.size else it
        }
        val jsonString = jsonBinBytes.copyOfRange(0, zeroOffset)
        return String(jsonString, StandardCharsets.UTF_8)
    }

    /**
     * OTA version 1 gets a task that uses the shared state machine dispatcher, and version 2 gets
     * one built from this manager. Any other version fails, as do capabilities that are not
     * KeypadCapabilities, because their version reads as null.
     */
    override suspend fun newFirmwareUpdateTask(): BleFirmwareUpdateTask {
        val deviceCapabilities = getDeviceCapabilities()
        val keypadCapabilities = deviceCapabilities as? KeypadCapabilities
        return when (val otaVersion = keypadCapabilities?.otaVersion) {
            1 -> MercuryFirmwareUpdateTask(stateMachineDispatcher)
            2 -> EuropaFirmwareUpdateTask(this)
            else -> throw UnsupportedDeviceTypeException("Unexpected OTA update version: $otaVersion")
        }
    }

    /**
     * Each command gets its own context, so attempt counts and post times are tracked per command.
     */
    override fun newCommandContext(command: DeviceCommand<*>, commandName: String): BleCommandContext {
        return KeypadCommandContext(command, commandName)
    }

    /**
     * Routes a command's blocks to this manager's posting functions and reports each send attempt
     * to the command hook.
     */
    inner class KeypadCommandContext(private val command: DeviceCommand<*>, private val commandName: String) : BleCommandContext {

        @Volatile
        private var lastPostTimeMillis: Long? = null
        /**
         * Counts attempts starting at 1 for each context.
         */
        private val attemptCounter = AtomicInteger()

        override fun getHost(): BleCommandHost = this@KeypadBleManager
        override fun getCommandName(): String = commandName
        override fun getCoroutineScope(): CoroutineScope = connectionCoroutineScope
        fun reportCommandPostAttempt() {
            commandHook.onCommandPostAttempt(deviceId, command, ConnectionType.BLE, attemptCounter.incrementAndGet())
        }

        /**
         * The queue block runs on the state machine dispatcher and must return Unit, or
         * invokeCommandQueueBlock throws.
         */
        override suspend fun postCommandQueue(
            channel: CommandChannel,
            prepareQueue: CommandQueueContext.(ByteBuffer) -> Any?
        ) {
            lastPostTimeMillis = System.currentTimeMillis()
            postCommandQueueBlock(this) { stateMachine ->
                invokeCommandQueueBlock(prepareQueue, this, stateMachine)
            }
        }

        /**
         * The block gets the state machine buffer and must return an AslError. It is wrapped as a
         * single queued command via postCommandWithBuffer.
         */
        override suspend fun postCommand(channel: CommandChannel, prepareCommand: ByteBuffer.() -> Any?) {
            lastPostTimeMillis = System.currentTimeMillis()
            postCommandWithBuffer(this) {
                invokeCommandBlock(prepareCommand, this)
            }
        }

    }

    /**
     * Runs entirely on the state machine dispatcher. The queue is prepared first, so an attempt is
     * reported only after preparation succeeds. The time reported to deviceStats covers only the
     * WRITE_SEC step.
     */
    private suspend fun postCommandQueueBlock(
        commandContext: KeypadCommandContext,
        prepareCommand: CommandQueueContext.(ByteBuffer) -> Unit
    ) = withContext(stateMachineDispatcher) {
        prepareCommand.invoke(commandQueueContext, stateMachineHolder.asl_state_machine)
        commandContext.reportCommandPostAttempt()
        val startTime = System.currentTimeMillis()
        stepStateMachine(AslEvent.ASL_EVENT_WRITE_SEC)
        val writeTimeMillis = System.currentTimeMillis() - startTime
        deviceStats.reportCommandSendingTime(writeTimeMillis.toInt())
    }

    private fun invokeCommandQueueBlock(
        block: CommandQueueContext.(ByteBuffer) -> Any?,
        commandQueues: CommandQueueContext,
        stateMachine: ByteBuffer
    ) {
        val result = block(commandQueues, stateMachine)
        // Blocks that end in a non-Unit value are rejected, to catch commands built for another
        // protocol.
        check(result is Unit) { "Illegal postCommandQueue block result type. Must be Unit. Make sure that correct protocol is used" }
    }

    /**
     * Each command step runs at once and is checked; any non-success code aborts the remaining
     * steps of the block by throwing.
     */
    inner class KeypadCommandQueueContext : CommandQueueContext {

        override fun command(prepareCommand: () -> Any?) {
            runStateMachineCommand {
                prepareCommand() as? AslError ?: throw IllegalStateException(
                    "Illegal command queue block result type. Must be AslError. " +
                            "Make sure that correct protocol is used"
                )
            }
        }

    }

    /**
     * A non-success code throws DeviceOperationException. On success the mirrored state is
     * refreshed, because commands can change it.
     */
    private fun runStateMachineCommand(block: () -> AslError) {
        val error = block()
        if (error != AslError.ASL_SUCCESS) {
            throw DeviceOperationException("Keypad state machine command operation failed: $error")
        }
        if (sdkConfig.traceBleOperations) log.v("Keypad state machine command operation success")
        syncStateMachineState()
    }

    /**
     * The call chain is postCommand, then this function, then postCommandQueueBlock,
     * runCommandQueueBlock, KeypadCommandQueueContext.command and finally runStateMachineCommand.
     */
    private suspend fun postCommandWithBuffer(
        commandContext: KeypadCommandContext,
        prepareCommand: ByteBuffer.() -> AslError
    ) {
        postCommandQueueBlock(commandContext) { runCommandQueueBlock(prepareCommand, this, it) }
    }

    private fun invokeCommandBlock(block: ByteBuffer.() -> Any?, stateMachine: ByteBuffer): AslError {
        val result = block(stateMachine)
        // A non-AslError result throws IllegalStateException, which propagates out of postCommand.
        return result as? AslError ?: throw IllegalStateException(
            "Illegal postCommand block result type. Must be AslError. " +
                    "Make sure that correct protocol is used"
        )
    }

    private fun runCommandQueueBlock(
        prepareCommand: ByteBuffer.() -> AslError,
        commandQueues: CommandQueueContext,
        stateMachine: ByteBuffer
    ) {
        commandQueues.command {
            prepareCommand(stateMachine)
        }
    }

    /**
     * Blocks the calling thread on a latch for up to 5 s. The error recorded by the fail callback
     * is checked only after the latch opens, and the latch's countDown/await pair makes that write
     * visible here. A timeout, a recorded failure or any other exception is logged and returned as
     * ASL_ERR_GENERIC.
     */
    private fun KeypadHalCallbacks.writeCharacteristicSync(
        characteristics: BluetoothGattCharacteristic?,
        packet: ByteBuffer,
        writeType: Int
    ): AslError {
        return try {
            val latch = CountDownLatch(1)
            var error: DeviceOperationException? = null
            writeCharacteristic(
                characteristics,
                packet.toByteArray(),
                writeType
            )
                .fail { _, status ->
                    error = DeviceOperationException("BLE write failure: $status")
                }
                .then {
                    latch.countDown()
                }
                .enqueue()
            if (!latch.await(5000L, TimeUnit.MILLISECONDS)) {
                throw DeviceOperationException("BLE write timed out")
            }
            error?.let {
                throw it
            }
            AslError.ASL_SUCCESS
        } catch (e: Exception) {
            log.e(e, "Could not write characteristic as requested by keypad state machine");
            AslError.ASL_ERR_GENERIC
        }
    }

    /**
     * Exceptions are logged and swallowed, so a failed state read never breaks the HAL callback or
     * step that called it.
     */
    private fun syncStateMachineState() {
        try {
            updateAkState(KeypadCentral.getAkState(stateMachineHolder.asl_state_machine))
        } catch (e: Exception) {
            log.e(e, "Failed to update state machine states")
        }
    }

    /**
     * Requires at least 16 bytes and returns an array of the same length. For a 20-byte input,
     * bytes 0 to 15 go through the cipher and bytes 16 to 19 are copied unchanged. Cipher errors
     * are rethrown as a plain Exception, which the HAL callbacks turn into ASL_ERR_GENERIC.
     */
    private fun cipherUpdate(cipher: Cipher, data: ByteArray): ByteArray {
        require(data.size >= 16) { "Data is too short" }
        val decryptedPacket = ByteArray(data.size)
        try {
            cipher.update(data, 0, 16, decryptedPacket, 0)
        } catch (e: Throwable) {
            throw Exception("Can't encrypt or decrypt", e)
        }
        if (data.size > 16) {
            System.arraycopy(data, 16, decryptedPacket, 16, data.size - 16)
        }
        return decryptedPacket
    }

    /**
     * Synchronized because it is called from the dispatcher thread and from notification handling.
     * The flow value is set before the early return, so states that are not logged are still
     * published.
     */
    @Synchronized
    private fun updateAkState(newState: AkState) {
        if (akState != newState) {
            akStateFlow.value = newState
            val logLevel = if (newState == AkState.AK_STATE_ERROR) Log.WARN
            else if (secureFlowFlag.value || sdkConfig.traceBleOperations) Log.VERBOSE
            else return
            log.log(logLevel, "Keypad state machine state changed: $newState")
        }
    }

    private val akState: AkState?
        get() = akStateFlow.value

    /**
     * Any non-success result throws DeviceOperationException before the state is refreshed.
     */
    private suspend fun stepStateMachine(event: AslEvent) = withContext(stateMachineDispatcher) {
        val result = KeypadCentral.ak_central_step(stateMachineHolder.asl_state_machine, /*event*/ event, null)
        if (result != AslError.ASL_SUCCESS) {
            throw DeviceOperationException("Keypad state machine $event failed: $result")
        }
        syncStateMachineState()
    }

    companion object {
        /**
         * Shared by all instances, as is the dispatcher below.
         */
        private val logger = BrabeFenLogging.getLogger("KeypadBleManager")

        /** A dispatcher based on a dedicated thread for executing asynchronous state machine functions */
        private val stateMachineDispatcher =
            Executors.newSingleThreadExecutor(threadFactory("KeypadStateMachine")).asCoroutineDispatcher()

        /**
         * One generator serves every instance's ak_hal_trng calls.
         */
        private val secureRandom = SecureRandom()
    }
}
