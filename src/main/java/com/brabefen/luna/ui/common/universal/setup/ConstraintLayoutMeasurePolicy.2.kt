package com.brabefen.luna.ui.common.universal.setup

import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.constraintlayout.compose.ConstraintSetForInlineDsl
import androidx.constraintlayout.compose.Measurer

/**
 * Measures children through the Measurer against the inline DSL constraint set, then places them.
 */
@PublishedApi
internal class ConstraintLayoutMeasurePolicy(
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
        with(measurer) {
            // revision is passed through so the Measurer can tell when the constraint set has to
            // be applied again.
            val size = performMeasure(
                constraints,
                layoutDirection,
                dsl,
                measurables,
                revision
            )
            // Read only so that measurement observes changes of this state
            layoutTracker.value
            // The layout takes the size the Measurer computed. Children are placed only inside the
            // placement block.
            return layout(size.width, size.height) {
                measurer.performLayout(this, measurables)
            }
        }
    }
}
