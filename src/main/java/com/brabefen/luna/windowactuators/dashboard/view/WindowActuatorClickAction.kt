/*
 * Click handler that passes WINDOW_ACTUATOR_WA and its bound index to the shared callback.
 */
package com.brabefen.luna.windowactuators.dashboard.view

import com.brabefen.luna.commons.model.AAEDeviceType

internal class WindowActuatorClickAction(
    private val onClick: (AAEDeviceType?, Int) -> Unit,
    private val index: Int
) : () -> Unit {
    override fun invoke(): Unit = onClick(AAEDeviceType.WINDOW_ACTUATOR_WA, index)
}
