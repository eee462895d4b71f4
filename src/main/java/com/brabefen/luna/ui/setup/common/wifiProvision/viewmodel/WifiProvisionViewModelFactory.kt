/*
 * Assisted factory that builds a WifiProvisionViewModel for one device and workflow type; Dagger
 * supplies its other dependencies.
 */
package com.brabefen.luna.ui.setup.common.wifiProvision.viewmodel

import com.brabefen.luna.wifi.setup.model.WorkFlowType
import com.brabefen.luna.wifi.setup.model.impl.ConnectedDevice
import dagger.assisted.AssistedFactory

@AssistedFactory
interface WifiProvisionViewModelFactory {
    fun create(connectedDevice: ConnectedDevice, workFlowType: WorkFlowType): WifiProvisionViewModel
}
