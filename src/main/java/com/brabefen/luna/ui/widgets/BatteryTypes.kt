package com.brabefen.luna.ui.widgets

/** Charge level of a lock's main battery, as [MultiBattery] draws it. */
enum class PrimaryBatteryType {
    FULL,
    MEDIUM,
    LOW,
    CRITICAL,
    UNKNOWN,
}

/** Charge level of a lock's second (backup) battery, as [MultiBattery] draws it. */
enum class SecondaryBatteryType {
    FULL,
    MEDIUM,
    LOW,
    CRITICAL,
    UNKNOWN,
}
