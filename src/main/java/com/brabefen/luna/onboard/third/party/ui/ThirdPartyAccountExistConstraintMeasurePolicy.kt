/*
 * Measure policy that hands measuring and placing of children to a ConstraintLayout Measurer,
 * using the given inline constraint set and optimization level.
 */
package com.brabefen.luna.onboard.third.party.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.constraintlayout.compose.ConstraintSetForInlineDsl
import androidx.constraintlayout.compose.Measurer

internal class ThirdPartyAccountExistConstraintMeasurePolicy(
    private val layoutPass: MutableState<Unit>,
    private val measurer: Measurer,
    private val constraintSet: ConstraintSetForInlineDsl,
    private val optimizationLevel: Int,
    private val layoutPassDone: MutableState<Unit>,
) : MeasurePolicy {
    override fun MeasureScope.measure(measurables: List<Measurable>, constraints: Constraints): MeasureResult {
        // The value is read only so that this measurement observes the state; writes to layoutPass
        // from the content composable can then trigger measuring again.
        layoutPass.value
        with(measurer) {
            val placementSize = performMeasure(
                constraints,
                layoutDirection,
                constraintSet,
                measurables,
                optimizationLevel,
            )
            layoutPassDone.value
            return layout(placementSize.width, placementSize.height) {
                // Places children at the positions computed by performMeasure, so it depends on
                // that call running first.
                performLayout(measurables)
            }
        }
    }
}
