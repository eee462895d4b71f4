/*
 * Adapts a key function over index and actuator into an index-only key lambda by fetching the
 * actuator from the list; out-of-range indices throw.
 */
package com.brabefen.luna.windowactuators.dashboard.view

import com.brabefen.luna.windowactuators.model.settings.WindowActuatorActuator

internal class ActuatorKeyLambda(
    private val keyFn: (Int, WindowActuatorActuator) -> Any,
    private val list: List<WindowActuatorActuator>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        val item = list[index]
        return keyFn(index, item)
    }
}
