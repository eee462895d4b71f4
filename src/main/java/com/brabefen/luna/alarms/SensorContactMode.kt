package com.brabefen.luna.alarms

/**
 * The mode whose contact action a sensor settings screen edits.
 */
enum class SensorContactMode {
    AWAY,
    DISARM,
    HOME,
}
