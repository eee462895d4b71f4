/*
 * Battery levels; getBatteryState matches value ignoring case, otherwise null.
 */
package com.brabefen.luna.windowactuators.model

enum class WindowActuatorBatteryState(val value: String) {
    FULL("full"),
    SUFFICIENT("sufficient"),
    HALF("half")
}
