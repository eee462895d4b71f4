/*
 * Dagger tells assisted parameters of one type apart by their @Assisted names, so the three
 * Strings carry houseId, systemId and deviceId; deviceType needs none.
 */
package com.brabefen.luna.windowactuators.settings.viewmodel

import com.brabefen.luna.commons.model.AAEDeviceType
import dagger.assisted.Assisted
import dagger.assisted.AssistedFactory

@AssistedFactory
interface WADeviceLocationViewModelFactory {
    fun create(
        @Assisted("houseId") houseId: String,
        @Assisted("systemId") systemId: String,
        @Assisted("deviceId") deviceId: String,
        deviceType: AAEDeviceType,
    ): WADeviceLocationViewModel
}
