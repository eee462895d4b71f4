/*
 * Placement lambda that lays out the given measurables by calling the Measurer's performLayout
 * within the supplied placement scope.
 */
package com.pelnetro.design.composables.card

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.Placeable
import androidx.constraintlayout.compose.Measurer

private class TitleBarPlacement(
	private val measurer: Measurer,
	private val measurables: List<Measurable>
): (Placeable.PlacementScope) -> Unit {
	override fun invoke(scope: Placeable.PlacementScope) {
		with(measurer) { scope.performLayout(measurables) }
	}
}
