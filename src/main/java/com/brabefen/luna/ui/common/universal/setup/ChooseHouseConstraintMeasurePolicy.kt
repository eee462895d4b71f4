/*
 * Measures and places the layout's children by delegating to a ConstraintLayout Measurer with a
 * fixed constraint set and optimization level. Reading both trigger states inside measure
 * subscribes the pass to them, so a write to either one reruns measurement.
 */
package com.brabefen.luna.ui.common.universal.setup

import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.constraintlayout.compose.ConstraintSetForInlineDsl
import androidx.constraintlayout.compose.Measurer

internal class ChooseHouseConstraintMeasurePolicy(
    private val measureTrigger: MutableState<Unit>,
    private val measurer: Measurer,
    private val constraintSet: ConstraintSetForInlineDsl,
    private val optimizationLevel: Int,
    private val placementTrigger: MutableState<Unit>,
) : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        // Reading the states makes their changes trigger a new measure pass
        measureTrigger.value
        // Solves the constraints for the incoming bounds and returns the container size that the
        // layout call below adopts.
        val size = measurer.performMeasure(
            constraints = constraints,
            layoutDirection = this.layoutDirection,
            constraintSet = constraintSet,
            measurables = measurables,
            optimizationLevel = optimizationLevel,
        )
        @Suppress("UNUSED_EXPRESSION")
        placementTrigger.value
        return layout(size.width, size.height) {
            // Placement uses the positions computed by performMeasure, so it must run after that
            // call.
            with(measurer) { performLayout(measurables) }
        }
    }
}
