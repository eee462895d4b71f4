package com.brabefen.luna.cameras.settings.view

/** The motion types a camera tells apart, each with its own switch on the motion types screen. */
enum class SwitchType {
    OTHER_DETECTION,
    HUMAN_DETECTION,
    PET_DETECTION,
    PACKAGE_DETECTION,
    VEHICLE_DETECTION,
}
