package com.brabefen.luna.ui.main.keychain.emptyhouse

/** What the user does on the empty houses screen. */
sealed interface EmptyHousesAction {
    /** Picks the house for deletion, or drops it from the picked ones. */
    data class SelectHouse(val houseId: String) : EmptyHousesAction

    data object DeleteSelected : EmptyHousesAction
}
