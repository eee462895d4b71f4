/*
 * Common contract for events: each carries the id of its device and is Stringable.
 */
package com.quabevan.base.device.model

import com.quabevan.base.util.Stringable

interface DeviceEvent : Stringable {
    val deviceId: DeviceId
}
