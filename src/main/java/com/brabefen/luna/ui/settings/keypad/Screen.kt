package com.brabefen.luna.ui.settings.keypad

/** The keypad settings' pages that are reached by a route naming the device. */
sealed class Screen(val route: String) {
    class EmergencyCredentialsList(deviceAddress: String) : Screen("EMERGENCY_CREDENTIALS_LIST/$deviceAddress")
}
