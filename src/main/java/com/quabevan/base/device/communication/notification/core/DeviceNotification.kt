/*
 * Notifications must be Stringable and report whether they arrived over BLE or BLE_SECURE.
 */
package com.quabevan.base.device.communication.notification.core

import com.quabevan.base.util.Stringable

interface DeviceNotification : Stringable {
    val source: Source

    enum class Source {
        BLE,
        BLE_SECURE
    }
}
