package com.brabefen.luna.doorpositionsensors.openingstyle.viewmodel

import dagger.assisted.Assisted
import dagger.assisted.AssistedFactory

/** Makes the [DoorPositionSensorOpeningStyleViewModel] of one sensor, by its id and serial number. */
@AssistedFactory
interface DoorPositionSensorOpeningStyleViewModelFactory {
    fun create(
        @Assisted("doorPositionSensorId") doorPositionSensorId: String,
        @Assisted("doorPositionSensorSerialNumber") doorPositionSensorSerialNumber: String
    ): DoorPositionSensorOpeningStyleViewModel
}
