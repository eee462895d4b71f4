package com.brabefen.luna.ui.settings.shabbatMode.enums

/** Whether a lock settings entry needs the Bluetooth connection to the lock, or shows stored values. */
enum class ConnectionDependency {
    STATIC,
    BLE_DEPENDENT
}
