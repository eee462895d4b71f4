/*
 * Drives a lock over GATT through a GattLink: a command is built into a protocol buffer, encrypted
 * with the session key of the inherited BrabeFenEncryptionV2, written to a write characteristic of
 * the lock service, and answered by the next fitting notification taken from the link's answers. A
 * Mutex makes commands take turns, so each answer goes to the one command waiting. open connects
 * and then handshakes on an IO coroutine scope, reporting one error kind per failing stage. Most
 * operations wrap a command in a Single through rxSingle; parameters, unity settings and
 * calibration instead bridge callback-taking send calls through reply.
 */
package com.brabefen.ble2

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.content.Context
import com.august.ble2.exceptions.BluetoothException
import com.august.ble2.exceptions.BluetoothMessagingException
import com.august.ble2.proto.AugustLockCommConstants
import com.august.ble2.proto.AugustLockProtocol
import com.brabefen.ble2.connection.TransmitChannel
import com.brabefen.ble2.proto.DoorState
import com.brabefen.ble2.proto.LockState
import com.brabefen.luna.model.schedule.EntryCodeSchedule
import com.quabevan.ble2.proto.UnityParameterIndex
import com.quabevan.ble2.proto.UnitySettings
import io.reactivex.Single
import kotlin.math.roundToInt
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.rx2.rxSingle
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONException
import org.json.JSONObject
import org.slf4j.LoggerFactory

/**
 * The Bluetooth link to a lock (or an alarm hub) that speaks the lock protocol over GATT: commands are
 * written to the lock service's write characteristics and answered on its notifying read ones. [open]
 * connects, finds the service and runs the online handshake with [handshakeInterface]'s cloud steps;
 * ordinary commands are then sent encrypted with the session key.
 */
@SuppressLint("MissingPermission")
class BrabeFenBluetoothAgent(
    context: Context,
    peripheralId: String,
    device: BluetoothDevice,
    private val handshakeInterface: BrabeFenEncryptionV2.HttpInterface,
) : BrabeFenBluetoothConnection(peripheralId), com.quabevan.ble2.BrabeFenBluetoothAgent {

    /**
     * One UUID set names both the characteristics written here and the ones the link listens on.
     */
    private val uuids = AugustLockCommConstants.ServiceUuids.V1
    /**
     * With a SupervisorJob, a failing open coroutine doesn't cancel the scope, so later opens
     * still launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Held for the whole write-and-wait of enqueueCommandAndWait, so only one command is
     * outstanding and no wait takes another command's answer.
     */
    private val commands = Mutex()
    /**
     * Picks the plain and security read characteristics for the link to listen on; null when the
     * gatt has no lock service.
     */
    private val link = GattLink(context, peripheralId, device, "lock service") { gatt ->
        gatt.getService(uuids.service)?.let { lockService ->
            listOf(uuids.readCharacteristic, uuids.securityReadCharacteristic).map { lockService.getCharacteristic(it) }
        }
    }

    override val permissionLevel: BrabeFenEncryption.PermissionLevel?
        get() = encryption.permissionLevel

    /** Connects, finds the lock service and runs the handshake; [done] gets null, or why the link can't be used. */
    override fun open(done: (BrabeFenBluetoothManager.GetConnectionError?) -> Unit) {
        // done is called from this IO coroutine, not the caller's thread; the manager posts back
        // to the main thread itself.
        scope.launch {
            // Nested tries give two outcomes: a connect failure maps to ConnectionFailed, a
            // failure after connecting to AuthorizationFailed.
            val error = try {
                link.connect(CONNECT_TIMEOUT_MILLIS)
                try {
                    // The handshake reads its cloud steps from a slot on BrabeFenEncryptionV2's
                    // class, not this instance, so it is set just before each handshake.
                    BrabeFenEncryptionV2.httpInterface = handshakeInterface
                    handshake()
                    null
                } catch (e: Exception) {
                    log.warn("Handshake with {} failed", peripheralId, e)
                    BrabeFenBluetoothManager.GetConnectionError.AuthorizationFailed
                }
            } catch (e: Exception) {
                log.warn("Connecting to {} failed", peripheralId, e)
                BrabeFenBluetoothManager.GetConnectionError.ConnectionFailed
            }
            // The link is closed before done sees the error.
            if (error != null) disconnect()
            done(error)
        }
    }

    override val isDisabled: Boolean
        get() = link.gatt == null

    override fun sendDeleteHandshakeKeyAndWait(slot: Int) {
        securityCommand("DeleteHandshakeKey") { AugustLockProtocol.augLockCmdSecurityDeleteHandshakeKey(it, slot) }
    }

    /** Writes the key's upper and lower halves, then commits it to [slot]. */
    override fun sendWriteHandshakeKeyAndWait(key: ByteArray, slot: Int) {
        // Example: a 16-byte key goes as bytes 0..7 then 8..15; with 17 bytes the lower half gets
        // 9.
        val half = key.size / 2
        securityCommand("WriteHandshakeKeyUpper") {
            // slice() starts the buffer at the half's offset, so the protocol sees position 0 and
            // only that half's bytes.
            AugustLockProtocol.augLockCmdSecurityWriteUpperHandshakeKeyBytes(it, ByteBuffer.wrap(key, 0, half).slice())
        }
        securityCommand("WriteHandshakeKeyLower") {
            AugustLockProtocol.augLockCmdSecurityWriteLowerHandshakeKeyBytes(it, ByteBuffer.wrap(key, half, key.size - half).slice())
        }
        // The commit gets the whole key and the slot; the steps run in order, and a failing one
        // throws, so later steps aren't sent.
        securityCommand("CommitHandshakeKey") { AugustLockProtocol.augLockCmdSecurityCommitHandshakeKey(it, ByteBuffer.wrap(key), slot) }
    }

    /** Builds a command with [build] and sends it encrypted on the security channel, waiting for the answer. */
    private fun securityCommand(name: String, build: (ByteBuffer) -> Byte) {
        val buffer = AugustLockProtocol.prepareCommandBuffer()
        AugustLockProtocol.validateResult(build(buffer))
        // duplicate() has its own position, so the bytes from position to limit are copied without
        // moving the buffer.
        val bytes = ByteArray(buffer.remaining()).also { buffer.duplicate().get(it) }
        try {
            // runBlocking makes the call synchronous, blocking the thread while waiting for the
            // mutex and then up to the answer timeout.
            runBlocking { enqueueCommandAndWait(name, bytes, TransmitChannel.SECURITY_CHANNEL, false, ResponseWatcher.AnyResponse()) }
        } catch (e: Exception) {
            // Callers get a BluetoothException, as the base class declares; any other exception is
            // wrapped in one.
            throw e as? BluetoothException ?: BluetoothException(e)
        }
    }

    override fun disconnect() {
        link.close()
    }

    override suspend fun enqueueCommandAndWait(
        name: String,
        command: ByteArray,
        channel: TransmitChannel,
        alreadyEncrypted: Boolean,
        watcher: ResponseWatcher,
    ): JSONObject = commands.withLock {
        // Checked under the mutex, so a link closed while a command waited fails here before
        // writing.
        val lockService = link.gatt?.getService(uuids.service) ?: throw BluetoothException("$peripheralId is not connected")
        val security = channel == TransmitChannel.SECURITY_CHANNEL
        val writeUuid = if (security) uuids.securityWriteCharacteristic else uuids.writeCharacteristic
        val readUuid = if (security) uuids.securityReadCharacteristic else uuids.readCharacteristic
        // Handshake packets arrive already encrypted; all other commands, on either channel, are
        // encrypted here.
        val bytes = if (alreadyEncrypted) command else encryption.encryptSecurityPacket(ByteBuffer.wrap(command))
        if (!link.write(lockService.getCharacteristic(writeUuid), bytes)) {
            throw BluetoothMessagingException("$name could not be sent to $peripheralId")
        }
        // The timeout covers only waiting for the answer, not for the mutex; on expiry the null
        // becomes the no-answer error.
        withTimeoutOrNull(ANSWER_TIMEOUT_MILLIS) { awaitAnswer(name, readUuid, security, watcher) }
            ?: throw BluetoothMessagingException("$name: no answer from $peripheralId")
    }

    /** The next message on [readUuid] that [watcher] takes as the answer; a refusal is thrown with the lock's reason. */
    private suspend fun awaitAnswer(name: String, readUuid: UUID, security: Boolean, watcher: ResponseWatcher): JSONObject {
        while (true) {
            // receive suspends until the next notification and removes it; a message from the
            // other read characteristic is consumed and skipped.
            val (uuid, value) = link.answers.receive()
            if (uuid != readUuid) continue
            val text = ByteBuffer.allocate(ANSWER_SIZE)
            val status = if (security) {
                AugustLockProtocol.parseSecurityResponsePacket(ByteBuffer.wrap(value), text)
            } else {
                AugustLockProtocol.parseResponsePacket(ByteBuffer.wrap(value), text)
            }
            val bytes = text.array()
            // The message is the text up to its first zero byte; with none, indexOf gives -1 and
            // the clamp to 0 makes it empty, which then fails JSON parsing below.
            val message = String(bytes, 0, bytes.indexOf(0.toByte()).coerceAtLeast(0), StandardCharsets.UTF_8)
            // Checked before parsing, so the lock's reason reaches the exception even when it
            // isn't JSON.
            if (status != AugustLockProtocol.OK) throw BluetoothMessagingException("$name refused by $peripheralId: $message")
            val answer = try {
                JSONObject(message)
            } catch (e: JSONException) {
                throw BluetoothMessagingException(e)
            }
            // An answer the watcher rejects is skipped and the loop waits again, still within the
            // caller's timeout.
            if (watcher.isResponse(answer)) return answer
        }
    }

    /** Builds a command with [build] and sends it encrypted on the command channel. */
    private suspend fun command(name: String, build: (ByteBuffer) -> Byte): JSONObject {
        val buffer = AugustLockProtocol.prepareCommandBuffer()
        AugustLockProtocol.validateResult(build(buffer))
        val bytes = ByteArray(buffer.remaining()).also { buffer.duplicate().get(it) }
        // Suspends instead of blocking, so the rxSingle callers run it on the IO dispatcher.
        return enqueueCommandAndWait(name, bytes, TransmitChannel.COMMAND_CHANNEL, false, ResponseWatcher.AnyResponse())
    }

    private suspend fun status(): JSONObject = command("GetStatus") { AugustLockProtocol.augLockCmdGetStatus(it) }

    /**
     * rxSingle runs the block on each subscription, so nothing is sent before subscribing and each
     * subscriber sends again.
     */
    override fun sendLockAction(action: LockAction): Single<LockActionResult> = rxSingle(Dispatchers.IO) {
        val answer = command("LockAction $action") { AugustLockProtocol.augLockCmdOperate(it, operationOf(action)) }
        LockActionResult(action, lockStateOf(answer), doorStateOf(answer))
    }

    override fun getLockState(): Single<LockState> = rxSingle(Dispatchers.IO) { lockStateOf(status()) }

    override fun getDoorState(): Single<DoorState> = rxSingle(Dispatchers.IO) { doorStateOf(status()) }

    /** Puts the lock in learn mode for a credential of [type] in [slot]; [data], when given, is sent as its key code. */
    override fun registerCredential(slot: Int, type: Int, index: Int, data: ByteArray?): Single<JSONObject> = rxSingle(Dispatchers.IO) {
        // An 8-byte key code; put throws BufferOverflowException for data over 8 bytes, and
        // without data the flag byte below is 0.
        val keycode = ByteBuffer.allocate(8).put(data ?: ByteArray(0))
        command("CredentialLearn $slot") {
            // slot and type are cut to a byte: slot 300 goes as 44.
            AugustLockProtocol.augLockEnterCredentialLearnMode(it, slot.toByte(), type.toByte(), (if (data != null) 1 else 0).toByte(), keycode)
        }
    }

    override fun unregisterCredential(type: Int, slot: Int): Single<JSONObject> = rxSingle(Dispatchers.IO) {
        command("CredentialRemove $slot") { AugustLockProtocol.augLockRemoveCredential(it, slot.toByte(), type.toByte()) }
    }

    /** Hands the answer of a command sent with a callback ([send], of com.quabevan.ble2's agent) to a Single, as [map] reads it. */
    private fun <T : Any> reply(map: (JSONObject) -> T, send: (com.quabevan.ble2.BrabeFenBluetoothConnection.ResponseCallback) -> Unit): Single<T> =
        Single.create { emitter ->
            send(com.quabevan.ble2.BrabeFenBluetoothConnection.ResponseCallback { response, e ->
                if (e != null) emitter.onError(e) else emitter.onSuccess(map(response!!.getJSONObject("payload")))
            })
        }

    /**
     * reply hands over the answer's payload object unchanged; its "value" holds the parameter.
     */
    override fun getParameter(name: String): Single<JSONObject> = reply({ it }) { sendGetParameter(name, it) }

    override fun setParameter(name: String, value: Int): Single<JSONObject> = reply({ it }) { sendSetParameter(name, value, it) }

    /** Kept as two lock parameters: the delay in seconds and whether it locks at once. */
    override fun getAutoLockDuration(): Single<androidx.core.util.Pair<Boolean, Int>> =
        getParameter(AUTO_LOCK_INSTANT).zipWith(getParameter(AUTO_LOCK_DURATION)) { instant, seconds ->
            androidx.core.util.Pair(instant.optInt("value") != 0, seconds.optInt("value"))
        }

    /**
     * zipWith answers once both writes have answered, pairing the values the lock echoed; an error
     * from either ends it with that error.
     */
    override fun setAutoLockDuration(seconds: Int, instant: Boolean): Single<androidx.core.util.Pair<Boolean, Int>> =
        setParameter(AUTO_LOCK_INSTANT, if (instant) 1 else 0).zipWith(setParameter(AUTO_LOCK_DURATION, seconds)) { i, s ->
            androidx.core.util.Pair(i.optInt("value") != 0, s.optInt("value"))
        }

    override fun getUnitySettings(indexes: Set<UnityParameterIndex>): Single<UnitySettings> =
        reply({ unitySettingsOf(it) }) { sendGetUnityParams(indexes, it) }

    /**
     * Each requested index takes its value from settings, 0 when it has none, cut to a Short:
     * 70000 goes as 4464.
     */
    override fun setUnitySettings(indexes: Set<UnityParameterIndex>, settings: UnitySettings): Single<UnitySettings> =
        reply({ unitySettingsOf(it) }) { callback ->
            sendSetUnityParams(indexes.associateWith { (settings.getValue(it) ?: 0).toShort() }, callback)
        }

    override fun getMasterKeyCode(slot: Int?): Single<kotlin.Pair<String, Int>> = rxSingle(Dispatchers.IO) {
        // A null slot goes as -1; the answer names the slot the code came from.
        val answer = command("GetMasterKeycode $slot") { AugustLockProtocol.augLockCmdGetMasterKeypadKey(it, slot ?: -1) }
        answer.getString("pin") to answer.getInt("slot")
    }

    override fun setMasterCode(pin: String, slot: Int): Single<Boolean> = rxSingle(Dispatchers.IO) {
        // slot appears only in the command's name; the command carries the PIN text and type PIN.
        command("SetMasterKeycode $slot") { AugustLockProtocol.augLockCmdSetKeypadKeyWithCredentialType(it, textOf(pin), PIN) }
        true
    }

    /**
     * A null schedule goes as kind 0 with start and end 0.
     */
    override fun setMasterCodeSchedule(slot: Int): Single<Boolean> = setKeyCodeSchedule(slot, null)

    override fun commitMasterCode(pin: String, slot: Int): Single<Boolean> = setKeyCode(pin, slot, PIN)

    override fun clearPinCodes(all: Boolean): Single<Boolean> = rxSingle(Dispatchers.IO) {
        command("ClearAllKeycodes") { AugustLockProtocol.augLockCmdClearAllKeypadKeys(it, all) }
        true
    }

    override fun setKeyCode(pin: String, slot: Int, type: Byte): Single<Boolean> = rxSingle(Dispatchers.IO) {
        command("CommitKeycode $slot") { AugustLockProtocol.augLockCmdCommitKeypadSlotTwobytes(it, textOf(pin), slot, type) }
        true
    }

    /** The schedule goes as its kind (0 always, 1 temporary, 2 recurring) and its first start and end, in seconds since 1970. */
    override fun setKeyCodeSchedule(slot: Int, schedule: EntryCodeSchedule?): Single<Boolean> = rxSingle(Dispatchers.IO) {
        val rule = schedule?.rule
        // Milliseconds become whole seconds, truncated: 90500 gives 90; a missing rule or time
        // gives 0.
        val start = rule?.startTime?.millis?.div(1000)?.toInt() ?: 0
        val end = rule?.endTime?.millis?.div(1000)?.toInt() ?: 0
        command("SetKeycodeSchedule $slot") {
            // The kind sent is the rule type's ordinal, so the order of that enum's constants is
            // the value the lock gets.
            AugustLockProtocol.augSetAccessScheduleSlotTwobytes(it, slot, PIN, (rule?.type?.ordinal ?: 0).toByte(), start, end)
        }
        true
    }

    override fun removeKeyCode(slot: Int, type: Byte): Single<Boolean> = rxSingle(Dispatchers.IO) {
        // Clearing sends an empty code text with the slot and type.
        command("ClearKeycode $slot") { AugustLockProtocol.augLockCmdClearKeypadKeyWithCredentialType(it, textOf(""), slot, type) }
        true
    }

    /**
     * A status request for one named field, read from the answer's "value"; the serial number and
     * angle reads take the same form.
     */
    override fun getNumUnreadLockEvents(): Single<Int> =
        rxSingle(Dispatchers.IO) { command("GetStatus $UNREAD_EVENTS") { AugustLockProtocol.augLockCmdGetStatus(it, UNREAD_EVENTS) }.getInt("value") }

    override fun getLockLog(): Single<com.google.gson.JsonObject> = rxSingle(Dispatchers.IO) {
        val event = command("GetLog") { AugustLockProtocol.augLockCmdGetLog(it) }
        // The org.json answer becomes a Gson JsonObject by printing and reparsing it.
        com.google.gson.JsonParser.parseString(event.toString()).asJsonObject
    }

    override fun getExternalModuleSerialNumber(): Single<String> =
        rxSingle(Dispatchers.IO) { command("GetStatus $MODULE_SERIAL") { AugustLockProtocol.augLockCmdGetStatus(it, MODULE_SERIAL) }.getString("value") }

    override fun setWiFiSetupMode(type: Int, time: Int): Single<Boolean> = rxSingle(Dispatchers.IO) {
        command("WiFiSetupMode $type") { AugustLockProtocol.augLockCmdWiFiSetupMode(it, type.toByte(), time) }
        true
    }

    /** Sent in the setup packet's slices (either series); a reply other than COMM_SUCCESS fails with it as the message. */
    override fun setNetworkCredential(ssid: String, password: String, is400Series: Boolean): Single<String> = rxSingle(Dispatchers.IO) {
        // The payload's error field is the reply; optString gives "" when it is absent, which also
        // fails the check.
        val reply = createWifiSetupCommandPackets(ssid, password)!!.getJSONObject("payload").optString("error")
        if (reply != "COMM_SUCCESS") throw BluetoothException(reply)
        reply
    }

    /** The pulse goes in milliseconds. */
    override fun setOutputConfig(relayId: Int, behaviorType: Int, pulseLength: Float): Single<Boolean> = rxSingle(Dispatchers.IO) {
        command("SetOutputConfig $relayId") {
            // Seconds to milliseconds, rounded: 0.25 gives 250.
            AugustLockProtocol.augLockCmdSetOutputConfig(it, relayId, behaviorType, (pulseLength * 1000).roundToInt())
        }
        true
    }

    override fun getCurrentAngle(): Single<Int> =
        rxSingle(Dispatchers.IO) { command("GetStatus $ANGLE") { AugustLockProtocol.augLockCmdGetStatus(it, ANGLE) }.getInt("value") }

    override fun magnetometerCalibrationUpdate(doorState: DoorState, lockState: LockState, manual: Boolean): Single<Boolean> =
        reply({ true }) {
            // The states cross to the other proto package by name; valueOf throws
            // IllegalArgumentException for a name with no match there.
            sendMagnetometerCalibrationUpdate(
                com.quabevan.ble2.proto.DoorState.valueOf(doorState.name), com.quabevan.ble2.proto.LockState.valueOf(lockState.name), manual, it)
        }

    override fun magnetometerCalibrationReset(): Single<Boolean> = reply({ true }) { sendMagnetometerCalibrationReset(it) }

    override fun magnetometerCalibrationComplete(): Single<Boolean> = reply({ true }) { sendMagnetometerCalibrationComplete(it) }

    override fun calibrateHandlePosition(state: Int): Single<Boolean> = rxSingle(Dispatchers.IO) {
        command("CalibrateHandlePosition $state") { AugustLockProtocol.augLockCmdCalibrateHPS(it, state) }
        true
    }

    companion object {
        private val log = LoggerFactory.getLogger(BrabeFenBluetoothAgent::class.java.simpleName)
        /**
         * Bounds link.connect only; the answer timeout bounds each single answer wait, not the
         * handshake as a whole.
         */
        private const val CONNECT_TIMEOUT_MILLIS = 15_000L
        private const val ANSWER_TIMEOUT_MILLIS = 10_000L
        private const val ANSWER_SIZE = 512
        /**
         * Credential type for a PIN, sent by the master-code and schedule commands.
         */
        private const val PIN: Byte = 0
        private const val AUTO_LOCK_DURATION = "AUTO_LOCK_DURATION"
        private const val AUTO_LOCK_INSTANT = "AUTO_LOCK_INSTANT"
        private const val UNREAD_EVENTS = "LOCK_EVENTS_UNREAD"
        private const val MODULE_SERIAL = "EXT_MODULE_SERIAL"
        private const val ANGLE = "CURRENT_ANGLE"

        /**
         * UTF-8 bytes with no terminator: a 4-digit PIN gives a 4-byte buffer.
         */
        private fun textOf(text: String): ByteBuffer = ByteBuffer.wrap(text.toByteArray(StandardCharsets.UTF_8))

        /** The lock's answer on its settings: "values", each by its code (a [UnityParameterIndex.lockCommKey]). */
        private fun unitySettingsOf(answer: JSONObject): UnitySettings = UnitySettings().apply {
            val values = answer.optJSONObject("values") ?: JSONObject()
            // Each key is a decimal code read with toByte: "12" gives index 12, while "200" or a
            // non-number throws NumberFormatException.
            values.keys().forEach { code -> setValue(UnityParameterIndex.fromIndex(code.toByte()), values.getInt(code)) }
        }

        /**
         * An exhaustive when, so a new LockAction constant won't compile until it is mapped here.
         */
        private fun operationOf(action: LockAction): Byte = when (action) {
            LockAction.LOCK -> AugustLockProtocol.Operation.LOCK
            LockAction.UNLOCK -> AugustLockProtocol.Operation.UNLOCK
            LockAction.UNLATCH -> AugustLockProtocol.Operation.UNLATCH
            LockAction.SECURE -> AugustLockProtocol.Operation.SECURE
            LockAction.CALIBRATE -> AugustLockProtocol.Operation.CALIBRATE
        }

        /**
         * Matches the lockState string to a constant name exactly; an absent key gives "" and so
         * UNKNOWN.
         */
        private fun lockStateOf(answer: JSONObject): LockState =
            LockState.entries.firstOrNull { it.name == answer.optString("lockState") } ?: LockState.UNKNOWN

        private fun doorStateOf(answer: JSONObject): DoorState =
            DoorState.entries.firstOrNull { it.name == answer.optString("doorState") } ?: DoorState.UNKNOWN
    }
}
