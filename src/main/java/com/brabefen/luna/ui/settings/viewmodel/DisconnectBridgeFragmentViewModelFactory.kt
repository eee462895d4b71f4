package com.brabefen.luna.ui.settings.viewmodel

import dagger.assisted.Assisted
import dagger.assisted.AssistedFactory

/** Makes the view model that takes a lock off its bridge, for the bridge and lock given. */
@AssistedFactory
interface DisconnectBridgeFragmentViewModelFactory {
    fun create(@Assisted("bridgeID") bridgeID: String, @Assisted("lockID") lockID: String): DisconnectBridgeFragmentViewModel
}
