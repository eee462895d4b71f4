/*
 * Placement step for the constraint layout: when invoked in a placement scope, it has the Measurer
 * that solved the constraints lay out the measurables.
 */
package com.brabefen.luna.main.house.favorite.devicelist

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.Placeable
import androidx.constraintlayout.compose.Measurer

internal class ConstraintPlacementBlock(
    private val measurer: Measurer,
    private val measurables: List<Measurable>
) : (Placeable.PlacementScope) -> Unit {
    override fun invoke(scope: Placeable.PlacementScope) {
        with(measurer) {
            scope.performLayout(
                measurables
            )
        }
    }
}
