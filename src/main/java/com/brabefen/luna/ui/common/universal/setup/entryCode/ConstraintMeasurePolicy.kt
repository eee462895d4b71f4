/*
 * Measures and places constraint layout children through a Measurer using a fixed constraint set
 * and flags; both Unit states are read only so that writes to them rerun measurement.
 */
package com.brabefen.luna.ui.common.universal.setup.entryCode

import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.constraintlayout.compose.ConstraintSetForInlineDsl
import androidx.constraintlayout.compose.Measurer

internal class ConstraintMeasurePolicy(
    private val trigger: MutableState<Unit>,
    private val measurer: Measurer,
    private val constraintSet: ConstraintSetForInlineDsl,
    private val layoutFlags: Int,
    private val layoutTrigger: MutableState<Unit>,
) : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        // Reading the state here registers it with the measure pass, so any write to it forces
        // remeasurement.
        trigger.value
        val needsDraw = measurer.performMeasure(
            constraints,
            this.layoutDirection,
            constraintSet,
            measurables,
            layoutFlags,
        )
        layoutTrigger.value
        return layout(
            width = needsDraw.width,
            height = needsDraw.height,
        ) {
            // Placement reuses the positions solved by performMeasure above, so it must run after
            // it.
            with(measurer) { performLayout(measurables) }
        }
    }
}
