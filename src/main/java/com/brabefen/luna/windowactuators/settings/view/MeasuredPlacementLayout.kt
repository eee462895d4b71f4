/*
 * Places the measurables by running the measurer's performLayout within the placement scope, after
 * that measurer has measured them in the same layout pass.
 */
package com.brabefen.luna.windowactuators.settings.view

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.Placeable
import androidx.constraintlayout.compose.Measurer

internal class MeasuredPlacementLayout(
    private val measurer: Measurer,
    private val measurables: List<Measurable>,
) : (Placeable.PlacementScope) -> Unit {
    override fun invoke(scope: Placeable.PlacementScope) {
        with(measurer) { scope.performLayout(measurables) }
    }
}
