package com.brabefen.luna.ui.setup.common.wifiProvision.viewmodel

import com.brabefen.luna.wifi.setup.model.impl.ConnectedDevice
import dagger.assisted.AssistedFactory

/** Makes the [GetWifiCredentialViewModel] for the device being provisioned. */
@AssistedFactory
interface GetWifiCredentialViewModelFactory {
    fun create(connectedDevice: ConnectedDevice): GetWifiCredentialViewModel
}
