package com.brabefen.luna.doorpositionsensors.settings.viewmodel

import dagger.assisted.AssistedFactory

/** Makes the [DoorPositionSensorSettingsViewModel] of the sensor with the given id. */
@AssistedFactory
interface DoorPositionSensorSettingsViewModelFactory {
    fun create(doorPositionSensorId: String): DoorPositionSensorSettingsViewModel
}
