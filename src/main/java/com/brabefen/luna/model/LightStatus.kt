package com.brabefen.luna.model

/** Whether a lock's light is on, off, or not known. */
enum class LightStatus {
    UNKNOWN,
    ON,
    OFF,
}
