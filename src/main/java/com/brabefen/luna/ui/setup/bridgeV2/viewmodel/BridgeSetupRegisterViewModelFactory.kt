/*
 * Declares the creation hook that Dagger implements for the bridge registration step's view model,
 * so the caller chooses the setup type at runtime.
 */
package com.brabefen.luna.ui.setup.bridgeV2.viewmodel

import com.brabefen.luna.ui.setup.bridgeV2.model.BridgeSetupType
import dagger.assisted.AssistedFactory

@AssistedFactory
interface BridgeSetupRegisterViewModelFactory {
    /**
     * Dagger generates the implementation: the given bridgeSetupType fills the view model's
     * assisted parameter, and its other dependencies come from the graph.
     */
    fun create(bridgeSetupType: BridgeSetupType): BridgeSetupRegisterViewModel
}
