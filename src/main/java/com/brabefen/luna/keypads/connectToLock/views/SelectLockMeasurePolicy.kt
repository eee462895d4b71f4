/*
 * Measure policy that sizes and places ConstraintLayout children through a Measurer using the
 * inline DSL constraint set, reading two states so that their changes trigger remeasure.
 */
package com.brabefen.luna.keypads.connectToLock.views

import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.constraintlayout.compose.ConstraintSetForInlineDsl
import androidx.constraintlayout.compose.Measurer

internal class SelectLockMeasurePolicy(
    private val pendingState: MutableState<Int?>,
    private val measurer: Measurer,
    private val dsl: ConstraintSetForInlineDsl,
    private val helpersCount: Int,
    private val placedState: MutableState<IntArray?>
) : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints
    ): MeasureResult {
        // Read so that this measure pass observes the state.
        pendingState.value
            // Solves the DSL constraints for the measurables and returns the layout's size; the
            // positions it computes are used by performLayout below.
            val size = measurer.performMeasure(
                constraints, layoutDirection, dsl, measurables, helpersCount
            )
            // Read in measure rather than in the placement block, so changes to it trigger
            // remeasure and not only relayout.
            placedState.value
            return layout(size.width, size.height) {
                measurer.performLayout(this, measurables)
            }
    }
}
