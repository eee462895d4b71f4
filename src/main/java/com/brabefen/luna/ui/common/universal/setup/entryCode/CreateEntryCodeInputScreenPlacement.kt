/*
 * Placement block that passes child positioning to the measurer's performLayout, which uses
 * results from the measure pass for the same measurables.
 */
package com.brabefen.luna.ui.common.universal.setup.entryCode

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.Placeable
import androidx.constraintlayout.compose.Measurer

internal class CreateEntryCodeInputScreenPlacement(private val measurer: Measurer, private val measurables: List<Measurable>) : Function1<Placeable.PlacementScope, Unit> {
    override fun invoke(placementScope: Placeable.PlacementScope) {
        with(measurer) { placementScope.performLayout(measurables) }
    }
}
