/*
 * Placement block that hands the measurables to measurer.performLayout inside the given placement
 * scope.
 */
package com.brabefen.luna.ui.common.universal.setup

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.Placeable
import androidx.constraintlayout.compose.Measurer

private class PlacementLayout(
    val measurer: Measurer,
    val placeables: List<Measurable>
) :
    (Placeable.PlacementScope) -> Unit {
    override fun invoke(placementScope: Placeable.PlacementScope) =
        with(measurer) { placementScope.performLayout(placeables) }
}
