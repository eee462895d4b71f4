package com.brabefen.luna.windowactuators.group.view

import androidx.compose.ui.layout.Placeable
import androidx.constraintlayout.compose.Measurer

/**
 * Places the measured children through the measurer.
 */
internal class ConstraintLayoutPlacement(
    private val measurer: Measurer,
    private val placeables: List<Placeable>
) : (Placeable.PlacementScope) -> Unit {

    /**
     * Positions come from the measurer's solve; this only passes it the placement scope and
     * measured children.
     */
    override fun invoke(placementScope: Placeable.PlacementScope) {
        measurer.performLayout(placementScope, placeables)
    }
}
