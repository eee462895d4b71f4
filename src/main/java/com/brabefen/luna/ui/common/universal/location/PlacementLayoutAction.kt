/*
 * A placement block that places the given measurables by calling the ConstraintLayout Measurer's
 * performLayout inside the supplied placement scope.
 */
package com.brabefen.luna.ui.common.universal.location

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.Placeable
import androidx.constraintlayout.compose.Measurer

internal class PlacementLayoutAction(
    private val measurer: Measurer,
    private val placeables: List<Measurable>
) : (Placeable.PlacementScope) -> Unit {
    override fun invoke(scope: Placeable.PlacementScope) { with(measurer) { scope.performLayout(placeables) } }
}
