/*
 * Placement block that positions the measurables by running the Measurer's performLayout in the
 * placement scope. It relies on performMeasure having already run on the same list.
 */
package com.brabefen.luna.onboard.registration.ui

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.Placeable
import androidx.constraintlayout.compose.Measurer

internal class LayoutPlacementAction(
    private val measurer: Measurer,
    private val measurables: List<Measurable>
) : (Placeable.PlacementScope) -> Unit {
    override fun invoke(scope: Placeable.PlacementScope) {
        with(measurer) { scope.performLayout(measurables) }
    }
}
