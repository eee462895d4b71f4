/*
 * Places the children at the positions the Measurer computed during the preceding measure pass, so
 * it must run after that measurement on the same measurables.
 */
package com.brabefen.luna.onboard.forgotpwd.ui

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.Placeable
import androidx.constraintlayout.compose.Measurer

/**
 * Placement block of PhoneScreenMeasurePolicy: places the measured children.
 */
internal class PhoneScreenPlacement(
    private val measurer: Measurer,
    private val measurables: List<Measurable>,
) : (Placeable.PlacementScope) -> Unit {

    override fun invoke(scope: Placeable.PlacementScope) {
        with(measurer) { scope.performLayout(measurables) }
    }
}
