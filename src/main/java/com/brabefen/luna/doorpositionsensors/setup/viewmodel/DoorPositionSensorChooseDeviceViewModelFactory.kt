/*
 * Returns a new DoorPositionSensorChooseDeviceViewModel whatever class is requested. Because the
 * cast is unchecked, asking for another class fails only where the result is used.
 */
package com.brabefen.luna.doorpositionsensors.setup.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/** Makes the [DoorPositionSensorChooseDeviceViewModel], which needs nothing from outside. */
class DoorPositionSensorChooseDeviceViewModelFactory : ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = DoorPositionSensorChooseDeviceViewModel() as T
}
