package com.brabefen.luna.doorpositionsensors.calibration.viewmodel

import dagger.assisted.AssistedFactory

/** Makes the [DoorPositionSensorCalibrationViewModel] of the sensor with the given serial number. */
@AssistedFactory
interface DoorPositionSensorCalibrationViewModelFactory {
    fun create(doorPositionSensorSerialNumber: String): DoorPositionSensorCalibrationViewModel
}
