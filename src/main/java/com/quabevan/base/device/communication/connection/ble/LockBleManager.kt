/*
 * Drives a BLE link to a lock, alarm hub or door position sensor: it finds the lock GATT service
 * and its four characteristics, runs the security handshake, encrypts and writes command packets,
 * and decodes incoming notifications into strings. A command goes through a LockCommandContext,
 * which stamps the post time, builds and encrypts the packet for the DEFAULT or SECURE channel,
 * reports the attempt to the command hook and awaits the write. The acknowledgement is then
 * matched against notifications observed from that post time. Handshake packets are written as
 * given to the secure characteristic, and the reply is the first fitting secure notification
 * within 5 seconds. Non-rapid commands run one at a time under a mutex with a two-minute limit.
 */
package com.quabevan.base.device.communication.connection.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.content.Context
import com.quabevan.base.device.communication.CryptoProvider
import com.quabevan.base.device.communication.DeviceCommandHook
import com.quabevan.base.device.communication.command.GetDoorLockStateCommand
import com.quabevan.base.device.communication.command.GetLockStateCommand
import com.quabevan.base.device.communication.command.core.CommandProtocol
import com.quabevan.base.device.communication.command.core.DeviceCommand
import com.quabevan.base.device.communication.command.core.RapidResultCommand
import com.quabevan.base.device.communication.command.core.ignoreResponse
import com.quabevan.base.device.communication.connection.ble.firmwareUpdate.BleFirmwareUpdateTask
import com.quabevan.base.device.communication.connection.ble.firmwareUpdate.EuropaFirmwareUpdateTask
import com.quabevan.base.device.communication.model.ConnectionType
import com.quabevan.base.device.communication.model.DeviceAuthData
import com.quabevan.base.device.communication.notification.core.CommandAcknowledgement
import com.quabevan.base.device.communication.notification.core.DeviceNotification
import com.quabevan.base.device.communication.notification.core.UndecryptedNotification
import com.quabevan.base.device.communication.notification.core.UnknownNotification
import com.quabevan.base.device.communication.notification.model.lock.SecurityHandshakeNotification
import com.quabevan.base.device.communication.util.awaitCompletionOrThrow
import com.quabevan.base.device.communication.util.requireCharacteristic
import com.quabevan.base.device.model.AccessLevel
import com.quabevan.base.device.model.DeviceEventSink
import com.quabevan.base.device.model.DeviceId
import com.quabevan.base.device.model.PeripheralType
import com.quabevan.base.exception.BleDeviceOperationException
import com.quabevan.base.exception.DeviceCommandException
import com.quabevan.base.exception.DeviceOperationException
import com.quabevan.base.logging.BrabeFenLogging
import com.quabevan.base.logging.Logger
import com.quabevan.base.provider.BluetoothStateProvider
import com.quabevan.base.provider.IDeviceDataProvider
import com.quabevan.base.provider.getDeviceCapabilities
import com.quabevan.model.data.capabilities.asLockCapability
import com.quabevan.proto.JovianOtaProtocol
import com.quabevan.util.awaitWithTimeoutOrNull
import com.quabevan.util.toByteArray
import com.quabevan.util.toHexString
import com.august.ble2.exceptions.BluetoothMessagingException
import com.august.ble2.proto.AugustLockCommConstants
import com.august.ble2.proto.AugustLockProtocol
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

/**
 * Subclass of BaseBleManager for this device family. It assigns the inherited read/write
 * characteristic fields in initRequiredServices and overrides the hooks for authentication,
 * notification decoding, disconnect and command serialization.
 */
internal class LockBleManager(
    deviceId: DeviceId,
    context: Context,
    override val deviceDataProvider: IDeviceDataProvider,
    override val bluetoothStateProvider: BluetoothStateProvider,
    handshakeAdapter: IHandshakeAdapter,
    commandHook: DeviceCommandHook,
    deviceEventSink: DeviceEventSink,
) : BaseBleManager(
    deviceId = deviceId,
    commandHook = commandHook,
    deviceEventSink = deviceEventSink,
    context = context
) {
    companion object {
        private val LOG = BrabeFenLogging.getLogger(tag = "LockBleManager")
    }

    init {
        // Any other peripheral type fails here with IllegalArgumentException, before the fields
        // below are initialized.
        require(
            deviceId.type == PeripheralType.Lock
                    || deviceId.type == PeripheralType.AlarmHub
                    || deviceId.type == PeripheralType.DoorPositionSensor
        ) {
            "Unsupported device type: $deviceId"
        }
    }

    /**
     * Null until initRequiredServices finds a matching service, and null again after
     * onServicesInvalidated. Volatile so that those writes are seen by coroutines calling
     * requireLockService.
     */
    @Volatile
    private var lockService: BluetoothGattService? = null

    /**
     * Each awaited command write calls rescheduleKeepConnectionJob through onWriteBefore.
     */
    override val keepConnectionAliveIntervalMillis: Long = 28000L

    override val commandProtocol: CommandProtocol = CommandProtocol.BRABEFEN_LOCK

    override val log: Logger
        get() = LOG

    /**
     * Shared with the handshake strategy. It is also used for every encrypt and decrypt in this
     * class; secure notifications are only decrypted once it reports SECURE ciphers.
     */
    private val cryptoProvider = LockCryptoProvider()

    private val handshakeStrategy = LockHandshakeStrategy(cryptoProvider, handshakeAdapter, LockHandshakeSender())

    /**
     * Held only by runWithCommandExecutionMutex, so non-rapid commands never overlap each other.
     */
    private val commandMutex = Mutex()

    /**
     * A new one is created per command by newCommandContext. It pairs each post with at most one
     * acknowledgement wait and counts post attempts for the hook.
     */
    inner class LockCommandContext(
        private val command: DeviceCommand<*>,
        override val commandName: String,
    ) : BleCommandContext {
        // Set by each postCommand and consumed by awaitAcknowledgement, so awaiting twice after
        // one post throws IllegalStateException.
        @Volatile
        private var lastPostTimeMillis: Long? = null

        // Counts posts that reached encryption, so the first attempt reports 1 and a retry through
        // the same context reports 2.
        private val attemptCounter = AtomicInteger()

        override val coroutineScope: CoroutineScope
            get() = connectionCoroutineScope

        override val host: BleCommandHost
            get() = this@LockBleManager

        @Suppress("NOTHING_TO_INLINE")
        private inline fun invokeCommandBlock(
            crossinline function: (ByteBuffer) -> Any?,
            commandBuffer: ByteBuffer,
        ): Byte {
            // The untyped protocol block must return the Byte result code. Any other type,
            // including null, becomes IllegalStateException instead of reaching validateResult.
            return function(commandBuffer) as? Byte ?: throw IllegalStateException(
                "Illegal postCommand block result type. Must be Byte. Make sure that correct protocol is used"
            )
        }

        override suspend fun awaitAcknowledgement(command: String, index: Int, timeoutMillis: Long) {
            val postTime = lastPostTimeMillis
                ?: throw IllegalStateException(
                    "`awaitAcknowledgement` must be invoked after `postCommand`. Only one `awaitAcknowledgement` is expected per `postCommand`"
                )
            // Cleared before the wait, not after, so a timed-out wait still uses up its post.
            lastPostTimeMillis = null
            // Passing the post time as afterMillis starts matching at the write, not at this call.
            // Only an acknowledgement with the same command and index counts; a null result on
            // timeout becomes DeviceCommandException.
            observeDeviceNotifications(afterMillis = postTime)
                .awaitWithTimeoutOrNull(timeoutMillis) { n ->
                    n is CommandAcknowledgement &&
                            n.index == index &&
                            n.command == command
                } ?: throw DeviceCommandException("Acknowledgement $command timed out")
        }

        // Called from encryptAndWrite after encryption and before the write, so an encryption
        // failure reports no attempt but a failed write does.
        fun notifyCommandPostAttempt() {
            commandHook.onCommandPostAttempt(deviceId, command, ConnectionType.BLE, attemptCounter.incrementAndGet())
        }

        override suspend fun postCommand(
            channel: BleCommandContext.CommandChannel,
            commandPacket: ByteArray,
        ) {
            // Stamped before encryption so that the acknowledgement window covers the whole write.
            lastPostTimeMillis = System.currentTimeMillis()
            encryptAndWrite(
                commandContext = this@LockCommandContext,
                channel = channel,
                commandPacket = commandPacket,
            )
        }

        override suspend fun postCommand(
            channel: BleCommandContext.CommandChannel,
            prepareCommand: (ByteBuffer) -> Any?,
        ) {
            // Same stamping as the raw-packet overload; here the packet is built from the block by
            // buildCommandPacket.
            lastPostTimeMillis = System.currentTimeMillis()
            postPreparedCommand(
                commandContext = this@LockCommandContext,
                channel = channel,
                prepareCommand = {
                    invokeCommandBlock(prepareCommand, it)
                },
            )
        }
    }

    /**
     * Both sends ignore frontOfQueue. They differ only in the handshake command name expected in
     * the reply.
     */
    inner class LockHandshakeSender : BleHandshakeSender {
        override suspend fun sendHandshakeInitialPacket(
            packet: ByteArray,
            frontOfQueue: Boolean,
        ): JSONObject {
            return sendHandshakePacket(
                packet = packet,
                type = "SEC_LOCK_TO_MOBILE_KEY_EXCHANGE",
            )
        }

        override suspend fun sendHandshakeFinalPacket(
            packet: ByteArray,
            frontOfQueue: Boolean,
        ): JSONObject {
            return sendHandshakePacket(
                packet = packet,
                type = "SEC_INITIALIZATION_RESPONSE",
            )
        }
    }

    private suspend fun postPreparedCommand(
        commandContext: LockCommandContext,
        channel: BleCommandContext.CommandChannel,
        prepareCommand: (ByteBuffer) -> Byte,
    ) {
        // Build errors from validateResult are thrown before any encryption, hook notification or
        // write happens.
        encryptAndWrite(commandContext, channel, buildCommandPacket(prepareCommand))
    }

    private suspend fun encryptAndWrite(
        commandContext: LockCommandContext?,
        channel: BleCommandContext.CommandChannel,
        commandPacket: ByteArray,
    ) {
        // The channel picks the cipher set; writeCommandPacket then uses the same channel to pick
        // the characteristic.
        val encryptedCommandPacket = when (channel) {
            BleCommandContext.CommandChannel.DEFAULT -> {
                cryptoProvider.encrypt(commandPacket, CryptoProvider.DataType.DEFAULT)
            }
            BleCommandContext.CommandChannel.SECURE -> {
                cryptoProvider.encrypt(commandPacket, CryptoProvider.DataType.SECURE)
            }
        }
        // Notified only after encryption succeeded, right before the awaited write.
        commandContext?.notifyCommandPostAttempt()
        writeCommandPacket(channel, encryptedCommandPacket)
    }

    private fun buildCommandPacket(
        prepareCommand: (ByteBuffer) -> Byte,
    ): ByteArray {
        // The prepared buffer is filled by prepareCommand, whose result code is validated before
        // the bytes are copied out. A failing builder therefore throws instead of yielding a
        // packet.
        val commandBuffer = AugustLockProtocol.prepareCommandBuffer()!!
        AugustLockProtocol.validateResult(prepareCommand(commandBuffer))
        return commandBuffer.toByteArray()
    }

    private suspend fun sendHandshakePacket(
        packet: ByteArray,
        type: String,
    ): JSONObject {
        log.d("Sending handshake packet $type @ ${description()}...")
        // Taken before the write so that a reply arriving while the write is still queued is not
        // missed.
        val requestTime = System.currentTimeMillis()
        // Enqueued without awaiting completion; the wait below relies only on the reply
        // notification.
        writeCharacteristic(secureWriteCharacteristic, packet, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)
            .enqueue()
        // Skips non-secure notifications, handshake notifications for another command and all
        // other notification kinds. For example, a SEC_LOCK_TO_MOBILE_KEY_EXCHANGE reply is
        // ignored while waiting for SEC_INITIALIZATION_RESPONSE.
        val result = withTimeoutOrNull(5000L) {
            observeDeviceNotifications(afterMillis = requestTime)
                .mapNotNull { notification ->
                    if (notification.source != DeviceNotification.Source.BLE_SECURE) {
                        return@mapNotNull null
                    }
                    when (notification) {
                        is SecurityHandshakeNotification -> {
                            if (notification.command != type) {
                                return@mapNotNull null
                            }
                            // Parsing the string form gives the caller a separate JSONObject, not
                            // the notification's own.
                            JSONObject(notification.sourceJson.toString())
                        }
                        is UndecryptedNotification -> JSONObject().apply {
                            // handleReceivedNotificationData emits these for secure data when no
                            // SECURE cipher exists. The raw bytes are passed on as hex under
                            // hexBytes.
                            put("hexBytes", notification.data.toHexString())
                        }
                        is UnknownNotification -> JSONObject(notification.sourceJson.toString())
                        else -> {
                            null
                        }
                    }
                }
                .first()
        }
        // No match within 5000 ms makes withTimeoutOrNull return null, which becomes
        // DeviceOperationException naming the handshake type.
        return result ?: throw DeviceOperationException("Security handshake $type timed out")
    }

    private fun requireLockService(): BluetoothGattService {
        return lockService ?: throw IllegalStateException("Lock service is not available")
    }

    private suspend fun writeCommandPacket(
        channel: BleCommandContext.CommandChannel,
        encryptedPacket: ByteArray,
    ) {
        val characteristic = when (channel) {
            // Both characteristic fields are assigned in initRequiredServices.
            BleCommandContext.CommandChannel.DEFAULT -> writeCharacteristic
            BleCommandContext.CommandChannel.SECURE -> secureWriteCharacteristic
        }
        val startTime = System.currentTimeMillis()
        // The before hook reschedules keep-alive just before the write. A failed GATT status is
        // turned by commandWriteError into a BleDeviceOperationException that carries the status
        // as its reason.
        writeCharacteristic(characteristic, encryptedPacket, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)
            .before { onWriteBefore() }
            .awaitCompletionOrThrow(failure = ::commandWriteError)
        // Measured from before the write request, so any time spent waiting in the write queue
        // counts toward the reported sending time.
        val delta = System.currentTimeMillis() - startTime
        deviceStats.reportCommandSendingTime(delta.toInt())
    }

    private fun onWriteBefore() {
        rescheduleKeepConnectionJob()
    }

    private fun commandWriteError(error: Int): Exception {
        return BleDeviceOperationException(
            errorMessage = "Can't write command. Error = $error",
            reason = error,
        )
    }

    override fun initOptionalServices(gatt: BluetoothGatt): Boolean {
        // Throws if required services were not set up first. It returns true only when both OTA
        // characteristics exist on the lock service; otherwise the missing one is left null.
        val service = requireLockService()
        otaCommandCharacteristic =
            service.getCharacteristic(JovianOtaProtocol.Uuids.otaCommandCharacteristic)
        otaDataCharacteristic = service.getCharacteristic(JovianOtaProtocol.Uuids.otaDataCharacteristic)
        return otaCommandCharacteristic != null && otaDataCharacteristic != null
    }

    /**
     * Tries the declared UUID sets in reverse order and keeps the first whose service the GATT
     * exposes, storing that service in lockService. If none matches, requireLockService or
     * checkNotNull throws IllegalStateException. A missing characteristic fails in
     * requireCharacteristic.
     */
    override fun initRequiredServices(gatt: BluetoothGatt) {
        // Newest service variant first
        val uuids = AugustLockCommConstants.ServiceUuids.entries.asReversed().firstNotNullOfOrNull { uuids ->
            gatt.getService(uuids.service)?.also {
                // also stores the service and let swaps it for its UUID set, so the search returns
                // the set that matched.
                lockService = it
            }?.let {
                uuids
            }
        }
        val service = requireLockService()
        val checkedUuids = checkNotNull(uuids)
        readCharacteristic = service.requireCharacteristic(checkedUuids.readCharacteristic)
        writeCharacteristic = service.requireCharacteristic(checkedUuids.writeCharacteristic)
        secureReadCharacteristic = service.requireCharacteristic(checkedUuids.securityReadCharacteristic)
        secureWriteCharacteristic = service.requireCharacteristic(checkedUuids.securityWriteCharacteristic)
    }

    override fun newCommandContext(command: DeviceCommand<*>, commandName: String): BleCommandContext {
        return LockCommandContext(command, commandName)
    }

    override suspend fun newFirmwareUpdateTask(): BleFirmwareUpdateTask {
        // Each call returns a new task bound to this manager.
        return EuropaFirmwareUpdateTask(this)
    }

    @Throws(BluetoothMessagingException::class)
    override suspend fun authenticate(
        authData: DeviceAuthData?,
        connectionOptions: BleConnectOptions,
    ): AccessLevel {
        // The handshake uses the shared crypto provider and this manager's LockHandshakeSender for
        // its packets.
        return handshakeStrategy.securityHandshake(deviceId, serialNumber, authData, connectionOptions)
    }

    override fun shouldDiscardAuthDataOnFailure(authAttempt: Int): Boolean {
        // Attempt 1 keeps the auth data; attempt 2 and later discard it.
        return authAttempt > 1
    }

    @Throws(BluetoothMessagingException::class)
    override suspend fun handleReceivedNotificationData(data: ByteArray, secure: Boolean): String? {
        // Secure data that cannot be decrypted yet is emitted as a BLE_SECURE
        // UndecryptedNotification for handshake waiters, and null is returned.
        if (secure) {
            if (!cryptoProvider.hasCiphers(CryptoProvider.DataType.SECURE)) {
                onNotificationReceived(
                    UndecryptedNotification(data).apply { source = DeviceNotification.Source.BLE_SECURE }
                )
                return null
            }
            val decrypted = cryptoProvider.decrypt(data, CryptoProvider.DataType.SECURE)
            val byteBuffer = ByteBuffer.allocateDirect(decrypted.size).put(decrypted)
            // The response is read as 512 bytes, and decoding stops at the first zero byte. For
            // example, bytes 7B 7D 00 decode to "{}".
            val responseBuffer = ByteBuffer.allocateDirect(512)
            val result = AugustLockProtocol.parseSecurityResponsePacket(byteBuffer, responseBuffer)
            // In this secure branch, decrypt, parse and validation errors all reach the caller.
            AugustLockProtocol.validateResult(result.toByte())
            val responseBytes = ByteArray(512)
            responseBuffer.get(responseBytes)
            return responseBytes
                .takeWhile { it != 0.toByte() }
                .toByteArray().toString(StandardCharsets.UTF_8)
        }
        // Decryption sits outside runCatching, so its exceptions still propagate; only parse and
        // validation failures are logged and turned into null.
        val decrypted = cryptoProvider.decrypt(data, CryptoProvider.DataType.DEFAULT)
        return runCatching {
            val byteBuffer = ByteBuffer.allocateDirect(decrypted.size).put(decrypted)
            val responseBuffer = ByteBuffer.allocateDirect(512)
            val result = AugustLockProtocol.parseResponsePacket(byteBuffer, responseBuffer)
            AugustLockProtocol.validateResult(result.toByte())
            val responseBytes = ByteArray(512)
            responseBuffer.get(responseBytes)
            responseBytes
                .takeWhile { it != 0.toByte() }
                .toByteArray().toString(StandardCharsets.UTF_8)
        }.onFailure { throwable ->
            log.e(throwable, "Can't decode received notification ex: ")
        }.getOrNull()
    }


    override suspend fun onConnectionReady() {
        // Only locks request their state once the connection is ready. Without a lock capability,
        // or with doorSense false, GetLockStateCommand is sent; otherwise GetDoorLockStateCommand
        // is sent. Either way the response is ignored.
        if (deviceId.type == PeripheralType.Lock) {
            val properties = deviceDataProvider.getDeviceCapabilities(deviceId).asLockCapability()
            val doorSense = properties?.doorSense ?: false
            if (doorSense) {
                sendCommand(
                    command = GetDoorLockStateCommand().setTag("onConnectionReady").ignoreResponse(),
                )
            } else {
                sendCommand(
                    command = GetLockStateCommand().setTag("onConnectionReady").ignoreResponse(),
                )
            }
        }
    }

    override fun onDisconnectRequest(isConnectionReady: Boolean) {
        // Alarm hubs fall into the else branch and send nothing.
        when (deviceId.type) {
            PeripheralType.Lock,
            PeripheralType.DoorPositionSensor,
                -> {
                // Once ready, the authorized terminate command is encrypted with the SECURE
                // cipher. Before that, the pre-authorization variant goes out unencrypted. Both
                // writes are only enqueued and not awaited.
                if (isConnectionReady) {
                    val securityTerminateCommand = buildCommandPacket(::securityTerminateCommand).let {
                        cryptoProvider.encrypt(it, CryptoProvider.DataType.SECURE)
                    }
                    writeCharacteristic(
                        secureWriteCharacteristic,
                        securityTerminateCommand,
                        BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT,
                    ).enqueue()
                } else {
                    writeCharacteristic(
                        secureWriteCharacteristic,
                        buildCommandPacket(::unauthorizedSecurityTerminateCommand),
                        BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT,
                    ).enqueue()
                }
            }

            else -> {
                log.w("Disconnect callback did nothing with device type: ${deviceId.type}")
            }
        }
    }

    private fun securityTerminateCommand(buffer: ByteBuffer): Byte {
        return AugustLockProtocol.augLockCmdSecurityTerminate(buffer)
    }

    private fun unauthorizedSecurityTerminateCommand(buffer: ByteBuffer): Byte {
        return AugustLockProtocol.augLockCmdSecurityTerminateBeforeAuthorized(buffer)
    }

    override suspend fun onConnectAsyncCall() {
        // do nothing
    }

    override fun onServicesInvalidated() {
        super.onServicesInvalidated()
        // Cleared after the base cleanup, so requireLockService throws until services are
        // initialized again.
        lockService = null
    }

    override suspend fun runWithCommandExecutionMutex(
        command: DeviceCommand<*>,
        checkIntervalMillis: Long,
        block: suspend () -> Unit,
    ) {
        // Rapid-result commands skip both the mutex and the timeout, so they can run while a
        // locked command is in progress.
        if (command is RapidResultCommand<*>) {
            block()
            return
        }
        commandMutex.withLock {
            // The 120000 ms limit covers only the block, not the wait for the lock. On expiry the
            // block is cancelled and the lock is released.
            withTimeout(120000L) {
                block()
            }
        }
    }

    @SuppressLint("MissingPermission")
    override suspend fun sendKeepConnectionAlive() {
        log.d("sendKeepConnectionAlive")
        // Writes the encrypted no-op packet straight through the GATT object, outside the awaited
        // write path: no completion is awaited and onWriteBefore is not called. A missing GATT or
        // characteristic only logs an error.
        bluetoothGatt?.let { gatt ->
            writeCharacteristic?.let { writeCharacteristic ->
                val keepAliveCommand = buildCommandPacket(AugustLockProtocol::augLockCmdNop).let {
                    cryptoProvider.encrypt(it, CryptoProvider.DataType.DEFAULT)
                }
                if (!writeCharacteristic.setValue(keepAliveCommand)) {
                    log.e("set value failed during live keeping")
                }
                if (!gatt.writeCharacteristic(this@LockBleManager.writeCharacteristic)) {
                    log.e("keep connection failed during live keeping")
                } else {
                    log.d("keep connection success during live keeping")
                }
            } ?: log.e("writeCharacteristic is null during live keeping")
        } ?: log.e("gatt is null during live keeping")
    }
}
