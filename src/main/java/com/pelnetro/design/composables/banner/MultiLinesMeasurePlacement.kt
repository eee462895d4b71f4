/*
 * Placement block that, when Compose invokes it with a placement scope, has the measurer place the
 * captured measurables through its performLayout extension.
 */
package com.pelnetro.design.composables.banner

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.Placeable
import androidx.constraintlayout.compose.Measurer

private class MultiLinesMeasurePlacement(
    private val measurer: Measurer,
    private val measurables: List<Measurable>,
) : (Placeable.PlacementScope) -> Unit {
    override fun invoke(scope: Placeable.PlacementScope) {
        with(measurer) { scope.performLayout(measurables) }
    }
}
