package com.brabefen.luna.doorpositionsensors.reset.viewmodel

import dagger.assisted.Assisted
import dagger.assisted.AssistedFactory

/** Makes the [DoorPositionSensorResetViewModel] of one sensor, by its id and serial number. */
@AssistedFactory
interface DoorPositionSensorResetViewModelFactory {
    fun create(
        @Assisted("doorPositionSensorId") doorPositionSensorId: String,
        @Assisted("doorPositionSensorSerialNumber") doorPositionSensorSerialNumber: String
    ): DoorPositionSensorResetViewModel
}
