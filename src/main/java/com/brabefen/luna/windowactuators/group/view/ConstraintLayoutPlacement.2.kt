package com.brabefen.luna.windowactuators.group.view

import androidx.compose.ui.layout.Measurable
import androidx.constraintlayout.compose.Measurer

/**
 * Placement step that positions the measurables from the measurer's last measure pass, so
 * measuring must run first.
 */
internal class ConstraintLayoutPlacement(
    private val measurer: Measurer,
    private val measurables: List<Measurable>,
) : (androidx.compose.ui.layout.Placeable.PlacementScope) -> Unit {
    override fun invoke(scope: androidx.compose.ui.layout.Placeable.PlacementScope) {
        measurer.performLayout(scope, measurables)
    }
}
