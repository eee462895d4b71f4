package com.brabefen.luna.windowactuators.model.group

import com.brabefen.luna.windowactuators.model.settings.WindowActuatorActuator

/**
 * An actuator on a group's device list, and whether it is picked for the group. The list shows the
 * actuators by location, with the location's header over the first actuator of each.
 */
data class WindowActuatorWrapInfo(
    val actuator: WindowActuatorActuator,
    var isSelected: Boolean = false,
    var isShownLocationName: Boolean = false,
) {
    companion object {
        /** The actuators ordered by location name, the first of each location marked to show its header. */
        fun byLocation(actuators: List<WindowActuatorActuator>, isSelected: (WindowActuatorActuator) -> Boolean): List<WindowActuatorWrapInfo> {
            val sorted = actuators.sortedBy { it.location?.locationName.orEmpty() }
            return sorted.mapIndexed { index, actuator ->
                val newLocation = index == 0 || sorted[index - 1].location?.locationName != actuator.location?.locationName
                WindowActuatorWrapInfo(actuator, isSelected(actuator), newLocation)
            }
        }
    }
}
