package com.brabefen.luna.utils

/** The branded variants of the app. */
enum class FlavorType {
    YALE,
    YALE_CHINA,
    GATEMAN,
    GATEMAN_CHINA,
    PANPAN,
}
