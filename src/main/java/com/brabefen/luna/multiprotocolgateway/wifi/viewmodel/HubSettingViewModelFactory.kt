package com.brabefen.luna.multiprotocolgateway.wifi.viewmodel

import dagger.assisted.AssistedFactory

/** Makes the [HubSettingViewModel] for the window actuator system (hub) with the given id. */
@AssistedFactory
interface HubSettingViewModelFactory {
    fun create(systemId: String): HubSettingViewModel
}
