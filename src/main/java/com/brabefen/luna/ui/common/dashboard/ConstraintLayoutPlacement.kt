/*
 * Wraps a Measurer and its measurables as a placement-scope function, so invoking it during
 * placement runs the Measurer's performLayout on exactly those measurables.
 */
package com.brabefen.luna.ui.common.dashboard

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.Placeable
import androidx.constraintlayout.compose.Measurer

internal class ConstraintLayoutPlacement(
    private val measurer: Measurer,
    private val measurables: List<Measurable>
) : Function1<Placeable.PlacementScope, Unit> {
    override fun invoke(scope: Placeable.PlacementScope) {
        with(measurer) { scope.performLayout(measurables) }
    }
}
