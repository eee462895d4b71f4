package com.brabefen.luna.doorpositionsensors.ota

import com.brabefen.ble2.BrabeFenBluetoothManager
import com.brabefen.ble2.BrabeFenScanResult
import com.brabefen.luna.Luna
import com.brabefen.luna.ble2.KeypadBluetoothAgent
import com.quabevan.base.device.communication.model.FirmwareUpdateImage
import com.quabevan.base.device.communication.model.FirmwareUpdateState
import javax.inject.Inject
import kotlin.coroutines.resume
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.rx2.asFlow
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout

/**
 * Carries a firmware image to a door position sensor over Bluetooth: the sensor is found by a scan under its serial
 * number, a GATT link is opened to it and the image goes over its OTA service in the keypad protocol's OTA steps
 * (the tree has no codec of the sensor's own, and the keypad link speaks those steps): the transfer opened with the
 * image's size, the image in slices, then its check and programming.
 */
class DoorPositionSensorFirmwareTransfer @Inject constructor() {

    fun transfer(doorPositionSensorSerialNumber: String, image: FirmwareUpdateImage): Flow<FirmwareUpdateState> = flow {
        emit(FirmwareUpdateState.Connecting)
        val link = try {
            connect(doorPositionSensorSerialNumber)
        } catch (e: Exception) {
            emit(FirmwareUpdateState.UpdateFailed(e))
            return@flow
        }
        try {
            emit(FirmwareUpdateState.Starting)
            val bytes = image.openFirmwareImageStream().use { it.readBytes() }
            link.installFirmware(CHIP, bytes).asFlow().collect { share ->
                emit(FirmwareUpdateState.Transferring((share * bytes.size).toInt(), bytes.size))
            }
            emit(FirmwareUpdateState.UpdateSuccess)
        } catch (e: Exception) {
            emit(FirmwareUpdateState.UpdateFailed(e))
        } finally {
            link.disconnect()
        }
    }

    /** Scans for the sensor [serial] and opens a link to it. */
    private suspend fun connect(serial: String): KeypadBluetoothAgent {
        val manager = BrabeFenBluetoothManager.getInstance()
        if (BrabeFenBluetoothManager.isBleDisabled()) throw IllegalStateException("Bluetooth is off")
        val found = CompletableDeferred<BrabeFenScanResult>()
        manager.scanForDevices(BrabeFenBluetoothManager.ScanOptions.AllDoorPositionSensors { results ->
            results.firstOrNull { it.doorPositionSensorSerialNumber == serial }?.let { found.complete(it) }
        })
        val result = try {
            withTimeout(SCAN_TIMEOUT_MILLIS) { found.await() }
        } catch (e: Exception) {
            throw IllegalStateException("Sensor $serial not found", e)
        } finally {
            manager.cancelScan()
        }
        val link = KeypadBluetoothAgent(Luna.getApp(), serial, result.device)
        try {
            val error = suspendCancellableCoroutine { continuation -> link.open { continuation.resume(it) } }
            if (error != null) throw IllegalStateException("No Bluetooth link to sensor $serial: $error")
        } catch (e: Throwable) {
            link.disconnect()
            throw e
        }
        return link
    }

    private companion object {
        const val CHIP = "dps"
        const val SCAN_TIMEOUT_MILLIS = 30_000L
    }
}
