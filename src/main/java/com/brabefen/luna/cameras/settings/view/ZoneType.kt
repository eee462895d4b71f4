package com.brabefen.luna.cameras.settings.view

/** The zones a camera's zone editor sets: where motion is detected, or what is hidden from its video. */
enum class ZoneType {
    Detection,
    Privacy,
}
