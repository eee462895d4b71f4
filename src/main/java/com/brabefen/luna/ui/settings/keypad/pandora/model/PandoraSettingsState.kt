package com.brabefen.luna.ui.settings.keypad.pandora.model

/** What the fingerprint keypad's settings page shows: its lock, details, battery and whether its unlock is on. */
data class PandoraSettingsState(
    val lockName: String = "",
    val serialNumber: String = "",
    val firmwareVersion: String = "",
    val batteryLevel: String = "",
    val keypadEnabled: Boolean = false,
)
