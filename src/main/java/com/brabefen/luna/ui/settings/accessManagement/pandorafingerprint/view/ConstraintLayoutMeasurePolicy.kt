/*
 * Measures ConstraintLayout children through a shared Measurer. It reads two states around the
 * measurer call and sizes the layout from the measurer's result. Placement goes to
 * ConstraintLayoutPlacement with the same measurer and measurables.
 */
package com.brabefen.luna.ui.settings.accessManagement.pandorafingerprint.view

import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntSize
import androidx.constraintlayout.compose.ConstraintSetForInlineDsl
import androidx.constraintlayout.compose.Measurer

internal class ConstraintLayoutMeasurePolicy(val beforeMeasure: MutableState<Unit>, val measurer: Measurer, val dsl: ConstraintSetForInlineDsl, val count: Int, val afterMeasure: MutableState<Unit>) : MeasurePolicy {

    override fun MeasureScope.measure(measurables: List<Measurable>, constraints: Constraints): MeasureResult {
        // Reading the states makes the measurement observe their changes
        beforeMeasure.value
        // performMeasure solves the constraint set for these measurables within the incoming
        // constraints and returns the layout's own size.
        val layoutSize: IntSize = measurer.performMeasure(constraints, layoutDirection, dsl, measurables, count)
        afterMeasure.value
        // Placement reuses the measurer, so children are placed from the results of this measure
        // pass.
        return layout(
            layoutSize.width,
            layoutSize.height,
            placementBlock = ConstraintLayoutPlacement(measurer, measurables)
        )
    }
}
