/*
 * Placement block that hands the measured children to the Measurer. ConstraintMeasurePolicy uses
 * it after performMeasure on the same measurer and list.
 */
package com.pelnetro.design.composables.card

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.Placeable
import androidx.constraintlayout.compose.Measurer

internal class PlacementLayout(private val measurer: Measurer, private val measurables: List<Measurable>) : (Placeable.PlacementScope) -> Unit {
    override fun invoke(scope: Placeable.PlacementScope) {
        with(measurer) { scope.performLayout(measurables) }
    }
}
