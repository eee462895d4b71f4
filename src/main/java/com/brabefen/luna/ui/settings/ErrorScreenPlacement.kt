/*
 * Placement block for the error screen: when invoked, it runs the measurer's performLayout on the
 * given measurables within the placement scope.
 */
package com.brabefen.luna.ui.settings

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.Placeable
import androidx.constraintlayout.compose.Measurer

internal class ErrorScreenPlacement(
    private val measurer: Measurer,
    private val measurables: List<Measurable>
) : (Placeable.PlacementScope) -> Unit {

    override fun invoke(scope: Placeable.PlacementScope) {
        with(measurer) { scope.performLayout(measurables) }
    }
}
