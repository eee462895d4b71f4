package com.brabefen.luna.ui.setup.bridgeV2.model

/** A row of the bridge setup's lock list: a house heading or one of its locks. */
sealed class BridgeSetupChooseLockBaseItem

data class HouseTitleItem(val houseName: String) : BridgeSetupChooseLockBaseItem()

/** A lock without a bridge that the new bridge can serve. */
data class AvailableLocksItem(
    val lockId: String,
    val lockName: String,
    var selected: Boolean = false,
) : BridgeSetupChooseLockBaseItem()
