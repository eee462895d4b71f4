package com.brabefen.luna.ui.settings.keypad.pandora.view

/** How bright the keypad's screen shines. */
enum class ScreenBrightness {
    HIGH,
    MEDIUM,
    LOW
}
