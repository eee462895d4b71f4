/*
 * Places children where the shared Measurer put them in its last measure pass, so it must run
 * after performMeasure on the same measurables.
 */
package com.brabefen.luna.ui.common

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.Placeable
import androidx.constraintlayout.compose.Measurer

internal class ErrorScreenPlacementBlock(
    private val measurer: Measurer,
    private val measurables: List<Measurable>
) : (Placeable.PlacementScope) -> Unit {

    @Suppress("RestrictedApi")
    override fun invoke(scope: Placeable.PlacementScope) {
        with(measurer) { scope.performLayout(measurables) }
    }
}
