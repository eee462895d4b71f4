/*
 * Places the children by letting the Measurer position each measurable where its constraint solve
 * put it, so it relies on performMeasure having run for the same list.
 */
package com.brabefen.luna.ui.common.universal.location

import androidx.compose.ui.layout.Placeable
import androidx.constraintlayout.compose.Measurer

import androidx.compose.ui.layout.Measurable

internal class ConstraintPlacementAction(
    private val measurer: Measurer,
    private val measurables: List<Measurable>,
) : (Placeable.PlacementScope) -> Unit {
    override fun invoke(scope: Placeable.PlacementScope) {
        with(measurer) {
            scope.performLayout(measurables)
        }
    }
}
