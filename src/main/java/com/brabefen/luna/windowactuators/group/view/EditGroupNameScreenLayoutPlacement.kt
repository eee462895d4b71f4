/*
 * Places the children during layout by having the `Measurer` apply the positions it solved in the
 * preceding measure pass.
 */
package com.brabefen.luna.windowactuators.group.view

import androidx.compose.ui.layout.Placeable
import androidx.constraintlayout.compose.Measurer

import androidx.compose.ui.layout.Measurable

internal class EditGroupNameScreenLayoutPlacement(
    private val measurer: Measurer,
    private val measurables: List<Measurable>,
) : (Placeable.PlacementScope) -> Unit {

    override fun invoke(placementScope: Placeable.PlacementScope) {
        // Only correct after `performMeasure` has run on the same measurables.
        with(measurer) { placementScope.performLayout(measurables) }
    }
}
