/*
 * Identifies a device by its peripheral type plus an id string, and is parcelable so it can be
 * passed between Android components.
 */
package com.quabevan.base.device.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class DeviceId(
    val type: PeripheralType,
    val id: String
) : Parcelable {
    /**
     * Joins the type name and id with a colon; for example, a Lock with id abc prints as Lock:abc.
     */
    override fun toString() = "${type.name}:$id"

    /**
     * Shorthand builders for four peripheral types, static so Java callers can use them directly.
     */
    companion object {
        @JvmStatic fun alarmHub(id: String) = DeviceId(type = PeripheralType.AlarmHub, id = id)
        @JvmStatic fun doorPositionSensor(id: String) = DeviceId(type = PeripheralType.DoorPositionSensor, id = id)
        @JvmStatic fun keypad(id: String) = DeviceId(type = PeripheralType.Keypad, id = id)
        @JvmStatic fun lock(id: String) = DeviceId(type = PeripheralType.Lock, id = id)
    }
}
