package com.brabefen.luna.multiprotocolgateway.wifi.view

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.Placeable
import androidx.constraintlayout.compose.Measurer

/**
 * A lambda block that executes the [Measurer.performLayout] function
 * during the placement phase of the custom layout.
 *
 * @param measurer The [Measurer] instance that holds layout logic and is responsible for positioning.
 * @param placeables The measurables that are laid out by the [measurer].
 */
internal class ConstraintPlacementBlock(
    private val measurer: Measurer,
    private val placeables: List<Measurable>
): (Placeable.PlacementScope) -> Unit {
    /**
     * Calls the [Measurer.performLayout] method with the current [Placeable.PlacementScope] and placeable items.
     */
    override fun invoke(scope: Placeable.PlacementScope) {
        // performLayout is an extension on PlacementScope declared inside Measurer, so it is
        // reachable only within with(measurer). It places the children at positions the measurer
        // has already computed.
        with(measurer) { scope.performLayout(placeables) }
    }
}
