/*
 * Creates WAEditDeviceNameViewModel for one device; the @Assisted names keep its two String
 * parameters, systemId and deviceId, apart.
 */
package com.brabefen.luna.windowactuators.settings.viewmodel

import com.brabefen.luna.commons.model.AAEDeviceType
import dagger.assisted.Assisted
import dagger.assisted.AssistedFactory

@AssistedFactory
interface WAEditDeviceNameViewModelFactory {
    fun create(
        @Assisted("systemId") systemId: String,
        @Assisted("deviceId") deviceId: String,
        deviceType: AAEDeviceType,
    ): WAEditDeviceNameViewModel
}
