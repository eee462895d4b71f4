/*
 * Builds lock commands with the lock protocol into byte packets and sends them through the one
 * abstract enqueueCommandAndWait. The callback forms run the send on a shared IO scope and return
 * its Job. A command that can't be built is reported at once through the callback, with a null
 * Job. The waiting forms hold the calling thread with runBlocking and raise every failure as a
 * BluetoothException. Companion helpers check build results and map app types to protocol bytes.
 */
package com.quabevan.ble2

import com.august.ble2.exceptions.BluetoothException
import com.august.ble2.proto.AugustLockProtocol
import com.brabefen.ble2.ResponseWatcher
import com.brabefen.ble2.connection.TransmitChannel
import com.quabevan.ble2.proto.DoorState
import com.quabevan.ble2.proto.LockState
import com.quabevan.ble2.proto.UnityParameterIndex
import com.quabevan.model.credentials.Credential
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONObject

/**
 * The commands the device library sends to a lock over an open BLE link: each is built with the
 * lock protocol, sent with [enqueueCommandAndWait] and answered by the lock. The `send…` forms with
 * a callback return at once and hand the answer, as `{"payload": answer}`, to the callback; the
 * `…AndWait` forms wait for it and throw a [BluetoothException] when the lock refuses or is gone.
 */
interface BrabeFenBluetoothAgent {

    /** True once the link is closed: no command can be sent on it. */
    val isDisabled: Boolean

    /**
     * Every command built in this interface reaches it with COMMAND_CHANNEL, alreadyEncrypted
     * false and an AnyResponse watcher.
     */
    suspend fun enqueueCommandAndWait(
        name: String,
        command: ByteArray,
        channel: TransmitChannel,
        alreadyEncrypted: Boolean,
        watcher: ResponseWatcher,
    ): JSONObject

    fun sendLockAction(action: LockAction, callback: LockActionResult.ResultCallback) {
        // The launched coroutine calls the blocking sendAndWait, so the wait holds an IO thread
        // rather than the caller's.
        scope.launch {
            val result = try {
                val answer = sendAndWait("LockAction $action") { AugustLockProtocol.augLockCmdOperate(it, operationOf(action)) }
                LockActionResult(answer.optString("lockState"))
            } catch (e: BluetoothException) {
                // packetOf build errors and wrapped transport errors both arrive as
                // BluetoothException, so any send failure still reaches the callback, as FAILED
                // with the message.
                LockActionResult(LockActionResult.FAILED, e.message)
            }
            callback.onLockActionResult(action, result)
        }
    }

    fun sendGetDoorAndLockState(callback: BrabeFenBluetoothConnection.ResponseCallback): Job? =
        send("GetStatus", callback) { AugustLockProtocol.augLockCmdGetStatus(it) }

    /** Answers the door state as the payload's "value". */
    fun sendGetDoorState(callback: BrabeFenBluetoothConnection.ResponseCallback): Job? =
        send("GetDoorState", { response, e ->
            val door = response?.optJSONObject(PAYLOAD)?.optString("doorState")
            // send has already wrapped the answer as {"payload": answer}. This reshapes it to
            // {"payload": {"value": doorState}}. A null response stays null, so on error only e
            // reaches the callback.
            callback.onResponse(response?.let { JSONObject().put(PAYLOAD, JSONObject().put("value", door)) }, e)
        }) { AugustLockProtocol.augLockCmdGetStatus(it) }

    fun sendGetParameter(name: String, callback: BrabeFenBluetoothConnection.ResponseCallback): Job? =
        send("GetParameter $name", callback) { AugustLockProtocol.augLockCmdGetParameter(it, name) }

    fun sendSetParameter(name: String, value: Int, callback: BrabeFenBluetoothConnection.ResponseCallback): Job? =
        send("SetParameter $name", callback) { AugustLockProtocol.augLockCmdSetParameter(it, name, value) }

    fun sendGetUnityParams(indexes: Set<UnityParameterIndex>, callback: BrabeFenBluetoothConnection.ResponseCallback): Job? =
        send("GetUnityParameters", callback) {
            // Each index goes as its lockCommKey byte, in the set's iteration order, with the
            // count as one byte: two indexes give a 2-byte buffer and count 2.
            AugustLockProtocol.augLockGetUnityParameters(it, ByteBuffer.wrap(indexes.map { i -> i.lockCommKey }.toByteArray()), indexes.size.toByte())
        }

    fun sendSetUnityParams(values: Map<UnityParameterIndex, Short>, callback: BrabeFenBluetoothConnection.ResponseCallback): Job? =
        send("SetUnityParameters", callback) {
            // Each value takes two bytes, little-endian: three entries give 6 bytes, and 0x0102 is
            // written as 02 01.
            val shorts = ByteBuffer.allocate(values.size * 2).order(java.nio.ByteOrder.LITTLE_ENDIAN)
            // Keys and values are both read from the same map, so the nth value lines up with the
            // nth key byte.
            values.values.forEach { v -> shorts.putShort(v) }
            AugustLockProtocol.augLockSetUnityParameters(
                it, ByteBuffer.wrap(values.keys.map { i -> i.lockCommKey }.toByteArray()), shorts, values.size.toByte())
        }

    /** Reads the lock's status item [name] (for example "RTC"). */
    fun sendGetStatus(name: String, callback: BrabeFenBluetoothConnection.ResponseCallback): Job? =
        send("GetStatus $name", callback) { AugustLockProtocol.augLockCmdGetStatus(it, name) }

    /**
     * Reset, update and complete all call augLockCmdCalibrateMag. Reset sets only the last
     * argument to 1; complete sets only the one before it.
     */
    fun sendMagnetometerCalibrationReset(callback: BrabeFenBluetoothConnection.ResponseCallback): Job? =
        send("MagnetometerCalibrationReset", callback) { AugustLockProtocol.augLockCmdCalibrateMag(it, 0, 0, 0, 0, 1) }

    fun sendMagnetometerCalibrationUpdate(
        doorState: DoorState,
        lockState: LockState,
        manual: Boolean,
        callback: BrabeFenBluetoothConnection.ResponseCallback,
    ): Job? = send("MagnetometerCalibrationUpdate", callback) {
        // The ordinals put the declaration order of DoorState and LockState on the wire, so
        // reordering either enum changes the bytes sent.
        AugustLockProtocol.augLockCmdCalibrateMag(it, doorState.ordinal.toByte(), lockState.ordinal.toByte(), if (manual) 1 else 0, 0, 0)
    }

    fun sendMagnetometerCalibrationComplete(callback: BrabeFenBluetoothConnection.ResponseCallback): Job? =
        send("MagnetometerCalibrationComplete", callback) { AugustLockProtocol.augLockCmdCalibrateMag(it, 0, 0, 0, 1, 0) }

    @Throws(BluetoothException::class)
    fun sendNoOp() {
        // The answer is dropped; a thrown BluetoothException is the only sign of failure.
        sendAndWait("NoOp") { AugustLockProtocol.augLockCmdNoOp(it) }
    }

    fun sendUnityHostFactoryReset(callback: BrabeFenBluetoothConnection.ResponseCallback): Job? =
        send("UnityHostFactoryReset", callback) { AugustLockProtocol.augLockCmdHostFactoryReset(it) }

    fun sendFactoryReset(flags: Int, callback: BrabeFenBluetoothConnection.ResponseCallback): Job? =
        send("FactoryReset", callback) { AugustLockProtocol.augLockCmdFactoryReset(it, flags) }

    /** Limits the entry code being written to [start]..[end] with [accessType]; null when the command can't be built. */
    fun sendSetKeycodeSchedule(accessType: Int, start: Int, end: Int, callback: BrabeFenBluetoothConnection.ResponseCallback): Job? =
        send("SetKeycodeSchedule", callback) {
            // Always tagged as a PIN credential, which typeOf maps to 0.
            AugustLockProtocol.augLockCmdSetKeypadScheduleWithCredentialType(it, accessType.toByte(), start, end, typeOf(Credential.Type.Pin))
        }

    fun sendSetKeycode(pin: String?, callback: BrabeFenBluetoothConnection.ResponseCallback): Job? =
        send("SetKeycode", callback) { AugustLockProtocol.augLockCmdSetKeypadKeyWithCredentialType(it, textOf(pin), typeOf(Credential.Type.Pin)) }

    fun sendSetCommitKeycode(pin: String?, slot: Int, callback: BrabeFenBluetoothConnection.ResponseCallback): Job? =
        send("CommitKeycode", callback) {
            AugustLockProtocol.augLockCmdCommitKeypadWithCredentialType(it, textOf(pin), slot, typeOf(Credential.Type.Pin))
        }

    fun sendClearKeyCode(pin: String?, slot: Int, callback: BrabeFenBluetoothConnection.ResponseCallback): Job? =
        send("ClearKeycode", callback) {
            AugustLockProtocol.augLockCmdClearKeypadKeyWithCredentialType(it, textOf(pin), slot, typeOf(Credential.Type.Pin))
        }

    fun sendClearAllKeyCodes(callback: BrabeFenBluetoothConnection.ResponseCallback): Job? =
        send("ClearAllKeycodes", callback) { AugustLockProtocol.augLockCmdClearAllKeypadKeys(it) }

    @Throws(BluetoothException::class)
    fun sendDeleteHandshakeKeyAndWait(slot: Int)

    @Throws(BluetoothException::class)
    fun sendWriteHandshakeKeyAndWait(key: ByteArray, slot: Int)

    /** The lock's status item [name] (its answer's "value"), or null when it has none. */
    @Throws(BluetoothException::class)
    fun sendGetStatusAndWait(name: String): Any? =
        sendAndWait("GetStatus $name") { AugustLockProtocol.augLockCmdGetStatus(it, name) }.opt("value")

    /** The next unread event of the lock's log, as its payload. */
    @Throws(BluetoothException::class)
    fun sendGetLogAndWait(): JSONObject? = payloadOf(sendAndWait("GetLog") { AugustLockProtocol.augLockCmdGetLog(it) })

    @Throws(BluetoothException::class)
    fun sendWifiCredentials(ssid: String, password: String?): JSONObject? = createWifiSetupCommandPackets(ssid, password)

    /**
     * Sends the home network's [ssid] and [password] to the lock's Wi-Fi module, in slices of the
     * setup packet; answers the module's reply (its payload's "error" is COMM_SUCCESS when taken).
     */
    @Throws(BluetoothException::class)
    fun createWifiSetupCommandPackets(ssid: String, password: String?): JSONObject? {
        // The packet is laid out as [ssid length][ssid][password length][password], each length
        // one byte: a 4-byte SSID and a 10-byte password give 16 bytes.
        val name = ssid.toByteArray(StandardCharsets.UTF_8)
        val key = (password ?: "").toByteArray(StandardCharsets.UTF_8)
        val params = ByteBuffer.allocate(2 + name.size + key.size).put(name.size.toByte()).put(name).put(key.size.toByte()).put(key)
        var answer: JSONObject? = null
        // Slices of up to 48 bytes are numbered from 0: 72 bytes of parameters give slice 0 (48
        // bytes) and slice 1 (24 bytes). Each slice waits for its answer before the next is sent,
        // and a failure ends the loop by throwing.
        params.array().toList().chunked(WIFI_SLICE).forEachIndexed { index, slice ->
            answer = sendAndWait("WifiSetup $index") {
                AugustLockProtocol.augLockCmdWiFiSetup(it, index.toByte(), ByteBuffer.wrap(slice.toByteArray()))
            }
        }
        // Only the last slice's answer is returned. The two length bytes ensure at least one
        // slice, so answer is set here.
        return answer?.let { payloadOf(it) }
    }

    @Throws(BluetoothException::class)
    fun sendSetClockAndWait(epochSeconds: Long) {
        // Holds the calling thread until the lock confirms; the seconds go to the protocol
        // unchanged.
        sendAndWait("SetClock") { AugustLockProtocol.augLockCmdSetRTC(it, epochSeconds) }
    }

    @Throws(BluetoothException::class)
    fun sendSetTimeZoneOffsetAndWait(initial: Byte, transition1: Byte, transition2: Byte, transition1Time: Long, transition2Time: Long) {
        sendAndWait("SetTimeZone") {
            AugustLockProtocol.augLockCmdSetTimeZone(it, initial, transition1, transition2, transition1Time, transition2Time)
        }
    }

    fun sendSetKeypadKeySlotTwoBytes(pin: String, slot: Int, type: Credential.Type, callback: BrabeFenBluetoothConnection.ResponseCallback): Job? =
        send("SetKeypadKeySlot $slot", callback) { AugustLockProtocol.augLockCmdCommitKeypadSlotTwobytes(it, textOf(pin), slot, typeOf(type)) }

    fun sendSetKeycodeScheduleTwoBytes(
        slot: Int,
        type: Credential.Type,
        accessType: Byte,
        start: Int,
        end: Int,
        callback: BrabeFenBluetoothConnection.ResponseCallback,
    ): Job? = send("SetKeycodeSchedule $slot", callback) {
        // Unlike sendSetKeycodeSchedule, the slot and credential type come from the caller rather
        // than being fixed to PIN.
        AugustLockProtocol.augSetAccessScheduleSlotTwobytes(it, slot, typeOf(type), accessType, start, end)
    }

    fun sendSetCommitKeycodeTwoBytes(pin: String, slot: Int, type: Credential.Type, callback: BrabeFenBluetoothConnection.ResponseCallback): Job? =
        send("CommitKeycode $slot", callback) { AugustLockProtocol.augLockCmdCommitKeypadSlotTwobytes(it, textOf(pin), slot, typeOf(type)) }

    fun sendSetKeycodeClearTwoBytes(slot: Int, type: Credential.Type, callback: BrabeFenBluetoothConnection.ResponseCallback): Job? =
        send("ClearKeycode $slot", callback) { AugustLockProtocol.augLockCmdClearKeypadKeyWithCredentialType(it, textOf(""), slot, typeOf(type)) }

    /** Builds the command with [build] and sends it encrypted, waiting for the lock's answer. */
    @Throws(BluetoothException::class)
    fun sendAndWait(name: String, build: (ByteBuffer) -> Byte): JSONObject {
        // The packet is built before any wait, so a build failure throws here without starting a
        // coroutine.
        val bytes = packetOf(build)
        return try {
            // runBlocking holds the calling thread until the lock answers or the send fails.
            runBlocking { enqueueCommandAndWait(name, bytes, TransmitChannel.COMMAND_CHANNEL, false, ResponseWatcher.AnyResponse()) }
        } catch (e: Exception) {
            // BluetoothException passes through unchanged; any other exception is wrapped, so
            // callers only need to catch BluetoothException.
            throw e as? BluetoothException ?: BluetoothException(e)
        }
    }

    /** Sends the command [build] writes and hands [callback] the answer; null when the command can't be built. */
    fun send(name: String, callback: BrabeFenBluetoothConnection.ResponseCallback, build: (ByteBuffer) -> Byte): Job? {
        // A build failure goes to the callback at once, on the caller's thread, and the null
        // return shows that nothing was queued.
        val bytes = try {
            packetOf(build)
        } catch (e: BluetoothException) {
            callback.onResponse(null, e)
            return null
        }
        // The returned Job lets callers wait for or cancel the send; the callback then runs on an
        // IO thread.
        return scope.launch {
            try {
                val answer = enqueueCommandAndWait(name, bytes, TransmitChannel.COMMAND_CHANNEL, false, ResponseWatcher.AnyResponse())
                // Callers and sendGetDoorState read the answer back with optJSONObject(PAYLOAD).
                callback.onResponse(JSONObject().put(PAYLOAD, answer), null)
            } catch (e: Exception) {
                // As in sendAndWait, the callback only ever receives a BluetoothException.
                callback.onResponse(null, e as? BluetoothException ?: BluetoothException(e))
            }
        }
    }

    companion object {
        internal const val PAYLOAD = "payload"

        /** Bytes of the Wi-Fi setup parameters sent in one packet. */
        internal const val WIFI_SLICE = 48

        /**
         * This scope is shared by every agent. The SupervisorJob keeps one failing command
         * coroutine from cancelling the others.
         */
        internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

        @Throws(BluetoothException::class)
        internal fun packetOf(build: (ByteBuffer) -> Byte): ByteArray {
            val buffer = AugustLockProtocol.prepareCommandBuffer()
            // The builder's result code is checked before any bytes are copied, so a command that
            // failed to build never yields a packet.
            AugustLockProtocol.validateResult(build(buffer))
            // Copies the bytes from the buffer's position to its limit, through a duplicate so the
            // buffer's own position is left alone.
            return ByteArray(buffer.remaining()).also { buffer.duplicate().get(it) }
        }

        internal fun payloadOf(answer: JSONObject): JSONObject = JSONObject().put(PAYLOAD, answer)

        /**
         * A null text becomes a zero-length buffer; other text is encoded as UTF-8.
         */
        internal fun textOf(text: String?): ByteBuffer = ByteBuffer.wrap((text ?: "").toByteArray(StandardCharsets.UTF_8))

        /**
         * This is a when expression, so each LockAction value must have a branch here.
         */
        internal fun operationOf(action: LockAction): Byte = when (action) {
            LockAction.LOCK -> AugustLockProtocol.Operation.LOCK
            LockAction.UNLOCK -> AugustLockProtocol.Operation.UNLOCK
            LockAction.UNLATCH -> AugustLockProtocol.Operation.UNLATCH
        }

        /** The lock protocol's code of a credential type: 0 PIN, 1 fingerprint, 2 card, 3 face, 4 HID card, 5 inside-door PIN, 6 palm. */
        internal fun typeOf(type: Credential.Type): Byte = when (type) {
            // Types without a branch, Pin among them, map to 0.
            Credential.Type.Fingerprint -> 1
            Credential.Type.Rfid -> 2
            Credential.Type.Face -> 3
            Credential.Type.RfidHid -> 4
            Credential.Type.InsideDoorPin -> 5
            Credential.Type.Palm -> 6
            else -> 0
        }
    }
}
