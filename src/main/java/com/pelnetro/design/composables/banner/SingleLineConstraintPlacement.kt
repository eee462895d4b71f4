/*
 * Placement lambda that passes the measurables to the ConstraintLayout Measurer. The Measurer
 * places each one at the position solved in its measure pass, so measurement must come first.
 */
package com.pelnetro.design.composables.banner

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.Placeable
import androidx.constraintlayout.compose.Measurer

internal class SingleLineConstraintPlacement(
    private val measurer: Measurer,
    private val measurables: List<Measurable>,
) : (Placeable.PlacementScope) -> Unit {
    override fun invoke(scope: Placeable.PlacementScope) {
        with(measurer) { scope.performLayout(measurables) }
    }
}
