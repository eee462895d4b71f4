/*
 * Click handler that passes a null device type and its bound index to the shared callback.
 */
package com.brabefen.luna.windowactuators.dashboard.view

import com.brabefen.luna.commons.model.AAEDeviceType

internal class UnspecifiedDeviceClickAction(
    private val onClick: (AAEDeviceType?, Int) -> Unit,
    private val index: Int
) : () -> Unit {
    override fun invoke(): Unit = onClick(null, index)
}
