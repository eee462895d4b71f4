package com.brabefen.luna.constants

/** The versions of a device kind that set up differently, as the setup resources name them. */
enum class SetupResourcesDeviceVersions(val version: String) {
    KEYPAD_VERSION_1("1"),
}
