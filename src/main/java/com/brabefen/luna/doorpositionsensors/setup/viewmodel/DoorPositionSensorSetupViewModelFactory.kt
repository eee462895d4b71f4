package com.brabefen.luna.doorpositionsensors.setup.viewmodel

import com.brabefen.luna.doorpositionsensors.model.DoorPositionSensorMode
import com.brabefen.luna.doorpositionsensors.utils.DoorPositionSensorDataStore
import dagger.assisted.Assisted
import dagger.assisted.AssistedFactory

/** Makes the [DoorPositionSensorSetupViewModel] that sets one sensor up on one device, in one mode. */
@AssistedFactory
interface DoorPositionSensorSetupViewModelFactory {
    fun create(
        @Assisted("deviceId") deviceId: String,
        @Assisted("doorPositionSensorSerialNumber") doorPositionSensorSerialNumber: String,
        mode: DoorPositionSensorMode,
        dataStore: DoorPositionSensorDataStore
    ): DoorPositionSensorSetupViewModel
}
