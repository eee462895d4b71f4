/*
 * Places the ConstraintLayout children during the layout pass.
 */
package com.brabefen.luna.ui.main.keychain.emptyhouse

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.Placeable
import androidx.constraintlayout.compose.Measurer

/**
 * Placement block of the ConstraintLayout on the empty houses screen.
 */
internal class ConstraintPlacement(
    private val measurer: Measurer,
    private val measurables: List<Measurable>
) : (Placeable.PlacementScope) -> Unit {

    override fun invoke(scope: Placeable.PlacementScope) {
        // The measurer places each measurable using the results its performMeasure call produced
        // during the measure pass.
        with(measurer) { scope.performLayout(measurables) }
    }
}
