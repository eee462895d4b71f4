/*
 * Places the measured children inside the placement scope, using the positions that the given
 * Measurer computed during its last measure pass.
 */
package com.brabefen.luna.ui.settings.accessManagement.multicredential.view

import androidx.compose.ui.layout.Placeable
import androidx.constraintlayout.compose.Measurer

import androidx.compose.ui.layout.Measurable

internal class ConstraintLayoutPlacement(
    private val measurer: Measurer,
    private val measurables: List<Measurable>
) : (Placeable.PlacementScope) -> Unit {
    override fun invoke(scope: Placeable.PlacementScope) {
        with(measurer) { scope.performLayout(measurables) }
    }
}
