package com.brabefen.luna.ui.setup.bridgeV2.model

/** Told which row of the bridge setup's lock list was tapped. */
interface BridgeSetupChooseLockListener {
    fun onItemClicked(item: BridgeSetupChooseLockBaseItem)
}
