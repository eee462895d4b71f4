/*
 * A placement callback that places the given measurables through the Measurer once a placement
 * scope is supplied.
 */
package com.brabefen.luna.ui.common.universal.setup

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.Placeable
import androidx.constraintlayout.compose.Measurer

internal class ConstraintLayoutPlacement(
    @get:Suppress("MemberVisibilityCanBePrivate")
    val measurer: Measurer,
    val measurables: List<Measurable>
) : (Placeable.PlacementScope) -> Unit {
    override operator fun invoke(scope: Placeable.PlacementScope) {
        // performLayout is an extension declared inside Measurer, so it needs the measurer as a
        // receiver alongside the scope.
        with(measurer) {
            scope.performLayout(measurables)
        }
    }
}
