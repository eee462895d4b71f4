/*
 * Common device details, with type read from the id and time zone offered through an optional
 * nested interface.
 */
package com.quabevan.base.device.model

import java.time.ZoneId

interface DeviceInfo {
    val id: DeviceId
    val udid: String
    val sn: String
    val mac: MacAddress?
    val name: String?
    val parentId: DeviceId?

    val type get() = id.type

    @Suppress("UNUSED")
    interface HasTimeZoneId {
        val timeZoneId: ZoneId?
    }
}
