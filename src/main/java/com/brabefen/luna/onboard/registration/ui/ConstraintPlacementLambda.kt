package com.brabefen.luna.onboard.registration.ui

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.Placeable
import androidx.constraintlayout.compose.Measurer

/**
 * Places all composables onto the given [Placeable.PlacementScope] through the [Measurer].
 *
 * @property measurer The [Measurer] that performs the layout.
 * @property placeables The list of [Measurable] of all composables that will be used.
 */
internal class ConstraintPlacementLambda(
    private val measurer: Measurer,
    private val placeables: List<Measurable>
) : Function1<Placeable.PlacementScope, Unit> {
    /**
     * Runs in the placement phase and only forwards to the measurer, using the placeables given at
     * construction.
     */
    override fun invoke(scope: Placeable.PlacementScope) = with(measurer) { scope.performLayout(placeables) }
}
