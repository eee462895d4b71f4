/*
 * Places a ConstraintLayout's children by running the Measurer's layout step on the given
 * measurables within each placement scope it is invoked with.
 */
package com.brabefen.luna.windowactuators.dashboard.view

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.Placeable
import androidx.constraintlayout.compose.Measurer

internal class ConstraintLayoutMeasureBlock(
    val measurer: Measurer,
    val measurables: List<Measurable>
) : (Placeable.PlacementScope) -> Unit {
    override fun invoke(scope: Placeable.PlacementScope) {
        with(measurer) { scope.performLayout(measurables) }
    }
}
