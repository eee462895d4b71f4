package com.quabevan.base.device.communication.notification.core

import com.quabevan.base.util.Stringable

/**
 * Sealed, so direct implementations must sit in this package and module.
 */
sealed interface DeviceNotification : Stringable {
    val source: Source

    enum class Source {
        BLE,
        BLE_SECURE
    }
}
