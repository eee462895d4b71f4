package com.brabefen.luna.alarms.armDisarm

import com.brabefen.luna.alarms.model.ArmState

/**
 * One security area's card on the alarm dashboard: its arm state, whether it is in alarm and what
 * triggered it, whether it has sensors, and whether it is the hub's first area.
 */
data class AreaCardData(
    val areaId: String,
    val name: String,
    val inAlarm: Boolean,
    val triggerSource: String?,
    val state: ArmState,
    val hasSensors: Boolean,
    val areaIsOwnedBySystem: Boolean,
) {
    /** The hub's first area, which the system owns: its card shows even without sensors. */
    fun isAreaOne(): Boolean = areaIsOwnedBySystem
}
