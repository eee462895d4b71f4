/*
 * Placement block for layout(): inside the placement scope it lets the Measurer place the
 * measurables from the same measure pass.
 */
package com.brabefen.luna.alarms.deviceSettings

import androidx.compose.ui.layout.Placeable
import androidx.constraintlayout.compose.Measurer
import androidx.compose.ui.layout.Measurable

internal class ConstraintLayoutPlacement(
    private val measurer: Measurer,
    private val measurables: List<Measurable>,
) : (Placeable.PlacementScope) -> Unit {
    override fun invoke(scope: Placeable.PlacementScope) = with(measurer) {
        with(scope) {
            performLayout(measurables)
        }
    }
}
