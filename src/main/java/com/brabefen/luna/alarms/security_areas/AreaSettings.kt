package com.brabefen.luna.alarms.security_areas

/**
 * The arm mode whose settings a security area screen edits.
 */
enum class ModeSettings {
    AWAY,
    HOME,
    NONE,
}

/**
 * The sound of a security area that the volume screen edits.
 */
enum class VolumeSettings {
    CONFIRMATION,
    DISARM_CONFIRMATION,
    ENTRY_DELAY,
    EXIT_DELAY,
}
