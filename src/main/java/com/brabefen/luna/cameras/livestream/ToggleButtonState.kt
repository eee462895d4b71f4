package com.brabefen.luna.cameras.livestream

/** State of a live-stream toggle control: on, off, shown but not usable, or not offered at all. */
enum class ToggleButtonState {
    ON,
    OFF,
    DISABLED,
    UNAVAILABLE,
}
