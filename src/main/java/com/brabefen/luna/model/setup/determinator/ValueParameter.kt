package com.brabefen.luna.model.setup.determinator

/** The values a questionnaire can set for a device: a door position sensor's mounting. */
enum class ValueParameter {
    TILT,
    MAGNET
}
