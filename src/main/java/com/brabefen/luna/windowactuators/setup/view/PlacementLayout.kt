/*
 * Placement block used by ConstraintMeasurePolicy: it runs the measurer's performLayout on the
 * given placement scope to position the children measured just before.
 */
package com.brabefen.luna.windowactuators.setup.view

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.Placeable
import androidx.constraintlayout.compose.Measurer

/**
 * Places the measured children through the measurer.
 */
internal class PlacementLayout(val measurer: Measurer, val measurables: List<Measurable>) :
    (Placeable.PlacementScope) -> Unit {
    override fun invoke(scope: Placeable.PlacementScope) =
        with(measurer) {
            scope.performLayout(measurables)
        }
}
