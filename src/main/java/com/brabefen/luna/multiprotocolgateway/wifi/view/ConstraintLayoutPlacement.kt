/*
 * Adapts a Measurer into a placement lambda, and invoking it makes the measurer place the given
 * measurables through performLayout inside that scope.
 */
package com.brabefen.luna.multiprotocolgateway.wifi.view

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.Placeable
import androidx.constraintlayout.compose.Measurer

internal class ConstraintLayoutPlacement(
    private val measurer: Measurer,
    private val measurables: List<Measurable>
) : (Placeable.PlacementScope) -> Unit {
    override fun invoke(placementScope: Placeable.PlacementScope) {
        with(measurer) { placementScope.performLayout(measurables) }
    }
}
