package com.brabefen.luna.ui.setup.reskin.installation

/** Which device the installation instructions are for. */
enum class InstallationInstructionReskinnedType {
    LOCK,
    DOOR_SENSE,
    DOOR_POSITION_SENSOR_TILT,
    DOOR_POSITION_SENSOR_MAGNET
}
