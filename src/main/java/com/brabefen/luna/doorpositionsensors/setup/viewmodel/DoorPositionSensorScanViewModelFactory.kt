package com.brabefen.luna.doorpositionsensors.setup.viewmodel

import dagger.assisted.AssistedFactory

/** Makes the [DoorPositionSensorScanViewModel] that looks for one sensor, by its serial number ("" for any). */
@AssistedFactory
interface DoorPositionSensorScanViewModelFactory {
    fun create(doorPositionSensorSerialNumber: String): DoorPositionSensorScanViewModel
}
