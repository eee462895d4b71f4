/*
 * Measures the layout's children through a shared Measurer and returns a layout whose size comes
 * from that measurement and whose placement goes back to the same Measurer. Reading the two states
 * inside measure makes this pass run again whenever either state changes.
 */
package com.brabefen.luna.ui.settings.accessManagement.alarmAccessManagement

import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.constraintlayout.compose.ConstraintSetForInlineDsl
import androidx.constraintlayout.compose.Measurer

private class ConstraintLayoutMeasurePolicy(
    val stateOne: MutableState<*>,
    val measurer: Measurer,
    val startDsl: ConstraintSetForInlineDsl,
    val optimizationLevel: Int,
    val stateTwo: MutableState<*>
) : MeasurePolicy {

    override fun MeasureScope.measure(measurables: List<Measurable>, constraints: Constraints): MeasureResult {
        // State reads subscribe the measurement to their changes
        stateOne.value
        // The Measurer resolves the inline constraint set against the incoming constraints, the
        // layout direction and the optimization level, then returns the overall size.
        val layoutSize = measurer.performMeasure(
            constraints,
            layoutDirection,
            startDsl,
            measurables,
            optimizationLevel
        )
        // This read happens after measuring, so a change to stateTwo also triggers a new measure
        // pass.
        stateTwo.value
        return layout(
            width = layoutSize.width,
            height = layoutSize.height,
            placementBlock = ConstraintLayoutPlacement(measurer, measurables)
        )
    }
}
