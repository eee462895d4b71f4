/*
 * Lists peripheral kinds, each with a query string and a caption; @Keep keeps the enum from being
 * removed or renamed during code shrinking.
 */
package com.quabevan.base.device.model

import androidx.annotation.Keep

@Keep
enum class PeripheralType(
    val queryString: String,
    val caption: String
) {
    Lock("lock", "Lock"),
    Keypad("keypad", "Keypad"),
    AlarmHub("alarm hub", "AlarmHub"),
    DoorPositionSensor("door_position_sensor", "DoorPositionSensor")
}
