package com.brabefen.luna.windowactuators.dashboard.view

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.Placeable
import androidx.constraintlayout.compose.Measurer

/**
 * Perform the layout of the [ConstraintLayout] with
 * the measured pieces.
 */
private fun ErrorScreenConstraintLayoutPlacement(
    measurer: Measurer,
    measurables: List<Measurable>,
) = { scope: Placeable.PlacementScope ->
    with(measurer) {
        // performLayout is a Measurer member extension on PlacementScope, so it needs the Measurer
        // receiver.
        scope.performLayout(measurables)
    }
}
