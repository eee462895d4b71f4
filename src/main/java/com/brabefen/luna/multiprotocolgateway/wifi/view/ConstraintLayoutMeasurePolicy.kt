/*
 * Measures and places constraint-layout children by handing both steps to a shared Measurer.
 * Compose tracks state reads made during measurement, so reading the before and after states here
 * means a write to either one forces this layout to be measured again.
 */
package com.brabefen.luna.multiprotocolgateway.wifi.view

import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.constraintlayout.compose.ConstraintSetForInlineDsl
import androidx.constraintlayout.compose.Measurer

internal class ConstraintLayoutMeasurePolicy(
    private val beforeMeasureState: MutableState<Unit?>,
    private val measurer: Measurer,
    private val constraintSet: ConstraintSetForInlineDsl,
    private val optimizationLevel: Int,
    private val afterMeasureState: MutableState<Unit?>
) : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints
    ): MeasureResult {
        // The value is discarded; reading it only subscribes this measure pass to the state.
        beforeMeasureState.value
        val measure = measurer.performMeasure(
            constraints,
            layoutDirection,
            constraintSet,
            measurables,
            optimizationLevel
        )
        afterMeasureState.value
        // The measurer's result is split into the width and height that size this layout.
        val (width, height) = measure
        // Placement is deferred to the layout block, where the Measurer places each measurable at
        // the position it computed in performMeasure.
        return layout(width, height) { with(measurer) { performLayout(measurables) } }
    }
}
