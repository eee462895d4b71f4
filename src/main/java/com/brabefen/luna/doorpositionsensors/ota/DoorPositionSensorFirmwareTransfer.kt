package com.brabefen.luna.doorpositionsensors.ota

import com.quabevan.base.device.communication.model.FirmwareUpdateImage
import com.quabevan.base.device.communication.model.FirmwareUpdateState
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * STAND-IN for the Bluetooth link that carries a firmware image to a door position sensor (the
 * device library's connection service for the sensor is not in this build). It reports the
 * connection attempt and then a failed update, so the update screen shows its error and the user
 * can retry or update later. The sensor itself is a device and is not rebuilt.
 */
class DoorPositionSensorFirmwareTransfer @Inject constructor() {

    fun transfer(doorPositionSensorSerialNumber: String, image: FirmwareUpdateImage): Flow<FirmwareUpdateState> = flow {
        emit(FirmwareUpdateState.Connecting)
        emit(FirmwareUpdateState.UpdateFailed(IllegalStateException(
            "No Bluetooth link to sensor $doorPositionSensorSerialNumber for an image of ${image.imageSize} bytes")))
    }
}
