package com.brabefen.luna.model.utility

import com.brabefen.luna.alarms.model.AlarmDevice
import com.brabefen.luna.commons.ResOrString
import com.brabefen.luna.model.AAEDevice
import com.brabefen.luna.model.Bridge
import com.brabefen.luna.model.Keypad
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.doorbell.Doorbell
import com.brabefen.luna.windowactuators.model.WindowActuatorSystem

/**
 * One door of a house's settings list: its name and the devices that belong to it (the lock and
 * what comes with it, the window-actuator system, hubs, cameras). Absent devices are null or empty.
 */
data class Door(
    val name: ResOrString,
    val lock: Lock? = null,
    val waSystem: WindowActuatorSystem? = null,
    val omniHub: WindowActuatorSystem? = null,
    val alarmHub: AlarmDevice? = null,
    val cameras: List<Doorbell> = emptyList(),
    val keypad: Keypad? = null,
    val bridge: Bridge? = null,
    val doorPositionSensor: AAEDevice? = null
)
