package com.brabefen.luna.ui.settings.keypad.pandora.view

/** Distance at which the keypad wakes up. */
enum class WakeupDistance {
    CLOSE,
    MEDIUM,
    FAR
}
