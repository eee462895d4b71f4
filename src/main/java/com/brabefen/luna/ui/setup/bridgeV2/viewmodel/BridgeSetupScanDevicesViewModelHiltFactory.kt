/*
 * Declares the creation hook that Dagger implements for the scan-devices step's view model, so the
 * screen can pass its setup type at runtime.
 */
package com.brabefen.luna.ui.setup.bridgeV2.viewmodel

import com.brabefen.luna.ui.setup.bridgeV2.model.BridgeSetupType
import dagger.assisted.AssistedFactory

/** Makes the [BridgeSetupScanDevicesViewModel] for its given arguments. */
@AssistedFactory
interface BridgeSetupScanDevicesViewModelHiltFactory {
    /**
     * Each call builds a new view model for bridgeSetupType; Dagger supplies the rest of its
     * constructor.
     */
    fun create(bridgeSetupType: BridgeSetupType): BridgeSetupScanDevicesViewModel
}
