/*
 * Two measure policies that hand ConstraintLayout measurement and placement to a Measurer. Each
 * one reads one state before measuring and another state after, so Compose records both reads in
 * the measure pass and re-runs measurement when either changes. The Measurer computes the size
 * from the constraints, the layout direction, the constraint set, the children and an Int setting.
 * The returned layout then places the children with performLayout, which relies on that earlier
 * measure call.
 */
package com.brabefen.luna.ui.common.universal.setup

import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.constraintlayout.compose.ConstraintSetForInlineDsl
import androidx.constraintlayout.compose.Measurer
import androidx.compose.ui.unit.Constraints

internal class ConstraintLayoutMeasurePolicy(
    private val layoutTriggerA: MutableState<Unit>,
    private val measurer: Measurer,
    private val constraintSet: ConstraintSetForInlineDsl,
    private val optimizationLevel: Int,
    private val layoutTriggerB: MutableState<Boolean>
) : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints
    ): MeasureResult {
        // Force re-measure if recomposition happens
        layoutTriggerA.value
        val size = measurer.performMeasure(
            constraints,
            layoutDirection,
            constraintSet,
            measurables,
            optimizationLevel
        )
        // Re-measure when this state changes.
        layoutTriggerB.value
        // The placement lambda does not run during this measure call; it runs later, in the
        // placement phase.
        return layout(size.width, size.height) {
            with(measurer) {
                performLayout(measurables)
            }
        }
    }
}

/**
 * Follows the same flow as the policy above, but the Int passed in the optimization slot is named
 * revision, and the state read after measuring holds Unit rather than Boolean.
 */
@PublishedApi
internal class UnitStateConstraintLayoutMeasurePolicy(
    private val state: MutableState<Unit>,
    private val measurer: Measurer,
    private val dsl: ConstraintSetForInlineDsl,
    private val revision: Int,
    private val layoutTracker: MutableState<Unit>,
) : MeasurePolicy {

    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints
    ): MeasureResult {
        // Read only so that measurement observes changes of this state
        state.value
        // Wrapping both measuring and layout in with(measurer) brings performLayout, a Measurer
        // extension on the placement scope, into reach inside the layout block.
        with(measurer) {
            val size = performMeasure(
                constraints,
                layoutDirection,
                dsl,
                measurables,
                revision
            )
            // Read only so that measurement observes changes of this state
            layoutTracker.value
            return layout(size.width, size.height) {
                performLayout(measurables)
            }
        }
    }
}
