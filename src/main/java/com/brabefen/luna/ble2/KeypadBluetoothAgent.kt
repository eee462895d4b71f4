package com.brabefen.luna.ble2

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.content.Context
import com.august.ble2.exceptions.BluetoothException
import com.august.ble2.exceptions.BluetoothMessagingException
import com.august.ble2.proto.keypad.KeypadCentral
import com.august.ble2.proto.keypad.KeypadConstants
import com.august.ble2.proto.keypad.KeypadConstants.AkOtaState
import com.august.ble2.proto.keypad.KeypadConstants.AkParam
import com.brabefen.ble2.BrabeFenBluetoothManager
import com.brabefen.ble2.GattLink
import io.reactivex.Observable
import io.reactivex.Single
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.charset.StandardCharsets
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.rx2.rxObservable
import kotlinx.coroutines.rx2.rxSingle
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject
import org.slf4j.LoggerFactory

/**
 * The Bluetooth link to a keypad, over GATT in the keypad protocol's layout (KeypadCentral's commands: a command
 * byte, then little-endian arguments): its secure service takes the commands (firmware version, a fingerprint's
 * registration and removal) and its OTA service a firmware image (the update's steps on the command characteristic,
 * the image in slices on the data one). Each write is answered by a notification: a status byte (0: done), then
 * the keypad's answer as JSON text and a closing zero.
 */
@SuppressLint("MissingPermission")
class KeypadBluetoothAgent(
    context: Context,
    peripheralId: String,
    device: BluetoothDevice,
) : BrabeFenBluetoothManager.GenericBluetoothConnection(peripheralId) {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val commands = Mutex()
    private val link = GattLink(context, peripheralId, device, "keypad service") { gatt ->
        val secure = gatt.getService(KeypadConstants.Uuids.secureService)
        val ota = gatt.getService(KeypadConstants.Uuids.otaService)
        if (secure == null || ota == null) null
        else listOf(secure.getCharacteristic(KeypadConstants.Uuids.secureReadCharacteristic), ota.getCharacteristic(KeypadConstants.Uuids.otaCommandCharacteristic))
    }

    /** Connects and finds the keypad's services; [done] gets null, or why the link can't be used. */
    override fun open(done: (BrabeFenBluetoothManager.GetConnectionError?) -> Unit) {
        scope.launch {
            val error = try {
                link.connect(CONNECT_TIMEOUT_MILLIS)
                null
            } catch (e: Exception) {
                log.warn("Connecting to keypad {} failed", peripheralId, e)
                BrabeFenBluetoothManager.GetConnectionError.ConnectionFailed
            }
            if (error != null) disconnect()
            done(error)
        }
    }

    override fun disconnect() {
        link.close()
    }

    /** The keypad's firmware version, under its chip's name. */
    override fun getFirmwareVersions(): Single<Map<String, String>> = rxSingle(Dispatchers.IO) {
        val answer = command("GetFirmwareVersion") { KeypadCentral.ak_central_set_params(it, AkParam.AK_GET_FW_VERSION, 0) }
        mapOf(answer.getString("chip") to answer.getString("version"))
    }

    /** Has the keypad take a finger in [slot]; [data] is the key code it then sends the lock for that finger. */
    override fun registerCredential(slot: Int, type: Int, index: Int, data: ByteArray?): Single<JSONObject> = rxSingle(Dispatchers.IO) {
        command("FingerprintRegister $slot") { buffer ->
            val result = KeypadCentral.ak_central_set_fingerprint(buffer, AkParam.AK_FINGERPRINT_REGISTER, slot, System.currentTimeMillis() / 1000)
            buffer.put(data ?: ByteArray(0))
            result
        }
    }

    override fun unregisterCredential(type: Int, slot: Int): Single<JSONObject> = rxSingle(Dispatchers.IO) {
        command("FingerprintRemove $slot") {
            KeypadCentral.ak_central_set_fingerprint(it, AkParam.AK_FINGERPRINT_REMOVE, slot, System.currentTimeMillis() / 1000)
        }
    }

    /**
     * Writes [image] to the keypad's [chip]: the transfer is opened with the image's size, the image follows in
     * slices (the share sent so far is emitted after each), then the keypad verifies and programs it.
     */
    override fun installFirmware(chip: String, image: ByteArray): Observable<Float> = rxObservable(Dispatchers.IO) {
        val name = chip.toByteArray(StandardCharsets.UTF_8)
        otaStep(AkOtaState.AK_OTA_STATE_DATA_TRANSFER, ByteBuffer.allocate(5 + name.size).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(image.size).put(name.size.toByte()).put(name).array())
        var sent = 0
        while (sent < image.size) {
            val slice = image.copyOfRange(sent, minOf(image.size, sent + OTA_SLICE))
            exchange("FirmwareData $sent", KeypadConstants.Uuids.otaService, KeypadConstants.Uuids.otaDataCharacteristic,
                KeypadConstants.Uuids.otaCommandCharacteristic, slice)
            sent += slice.size
            send(sent.toFloat() / image.size)
        }
        otaStep(AkOtaState.AK_OTA_STATE_VERIFY, ByteArray(0))
        otaStep(AkOtaState.AK_OTA_STATE_PROGRAM, ByteArray(0))
        otaStep(AkOtaState.AK_OTA_STATE_COMPLETED, ByteArray(0))
    }

    private suspend fun otaStep(state: AkOtaState, args: ByteArray): JSONObject =
        exchange("Firmware $state", KeypadConstants.Uuids.otaService, KeypadConstants.Uuids.otaCommandCharacteristic,
            KeypadConstants.Uuids.otaCommandCharacteristic, byteArrayOf(state.ordinal.toByte()) + args)

    /** Builds a command with [build] and sends it on the secure service. */
    private suspend fun command(name: String, build: (ByteBuffer) -> KeypadConstants.AslError): JSONObject {
        val buffer = ByteBuffer.allocate(COMMAND_SIZE)
        if (build(buffer) != KeypadConstants.AslError.ASL_SUCCESS) throw BluetoothMessagingException("$name could not be built")
        val bytes = ByteArray(buffer.position()).also { buffer.flip().get(it) }
        return exchange(name, KeypadConstants.Uuids.secureService, KeypadConstants.Uuids.secureWriteCharacteristic,
            KeypadConstants.Uuids.secureReadCharacteristic, bytes)
    }

    /** Writes [bytes] to [writeUuid] of [serviceUuid] and waits for the keypad's answer on [readUuid]. */
    private suspend fun exchange(name: String, serviceUuid: UUID, writeUuid: UUID, readUuid: UUID, bytes: ByteArray): JSONObject =
        commands.withLock {
            val characteristic = link.gatt?.getService(serviceUuid)?.getCharacteristic(writeUuid)
                ?: throw BluetoothException("$peripheralId is not connected")
            if (!link.write(characteristic, bytes)) throw BluetoothMessagingException("$name could not be sent to $peripheralId")
            withTimeoutOrNull(ANSWER_TIMEOUT_MILLIS) { awaitAnswer(name, readUuid) }
                ?: throw BluetoothMessagingException("$name: no answer from $peripheralId")
        }

    /** The next notification on [readUuid]: its JSON text, or the keypad's refusal thrown. */
    private suspend fun awaitAnswer(name: String, readUuid: UUID): JSONObject {
        while (true) {
            val (uuid, value) = link.answers.receive()
            if (uuid != readUuid || value.isEmpty()) continue
            val end = value.indexOf(0.toByte(), 1).let { if (it < 0) value.size else it }
            val message = String(value, 1, end - 1, StandardCharsets.UTF_8)
            if (value[0] != 0.toByte()) throw BluetoothMessagingException("$name refused by $peripheralId: $message")
            return JSONObject(message)
        }
    }

    private fun ByteArray.indexOf(byte: Byte, from: Int): Int = (from until size).firstOrNull { this[it] == byte } ?: -1

    companion object {
        private val log = LoggerFactory.getLogger(KeypadBluetoothAgent::class.java.simpleName)
        private const val CONNECT_TIMEOUT_MILLIS = 15_000L
        private const val ANSWER_TIMEOUT_MILLIS = 10_000L
        private const val COMMAND_SIZE = 64
        private const val OTA_SLICE = 180
    }
}
