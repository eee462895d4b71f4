/*
 * Measures and places a constraint-based layout by passing the children, incoming constraints,
 * layout direction, an inline constraint set and flags to a shared Measurer. Two state values are
 * read during measure only so that a change to either schedules a new measure pass.
 */
package com.brabefen.luna.onboard.login.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntSize
import androidx.constraintlayout.compose.ConstraintSetForInlineDsl
import androidx.constraintlayout.compose.Measurer

internal class ConstraintLayoutMeasurePolicy(
    private val state: MutableState<Boolean>,
    private val measurer: Measurer,
    private val dsl: ConstraintSetForInlineDsl,
    private val flags: Int,
    private val state1: MutableState<Int>,
) : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        state.value // Read only so this measure pass observes the state.

        // The Measurer solves the constraints and returns the overall size, which becomes this
        // layout's width and height.
        val size: IntSize = with(measurer) {
            performMeasure(
                constraints,
                layoutDirection,
                dsl,
                measurables,
                flags,
            )
        }

        state1.value // Read only so this measure pass observes the state.

        // performLayout runs in the placement block, after performMeasure has finished in the same
        // pass.
        return layout(size.width, size.height) {
            with(measurer) { performLayout(measurables) }
        }
    }
}
