package com.brabefen.luna.ui.setup.reskin

/** Where quitting the add-device flow leads: the keychain, or back to the lock the flow started from. */
sealed class QuitType {
    data object Keychain : QuitType()
    data class Lock(val lockId: String) : QuitType()
}
