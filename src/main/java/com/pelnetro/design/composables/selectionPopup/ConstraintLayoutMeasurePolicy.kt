/*
 * Measures and places ConstraintLayout children through a Measurer. It reads two snapshot states
 * so that writes to them invalidate measurement and placement. measure first reads recomposeState,
 * then gets a size from the measurer and reads layoutState. It reports a layout of that size whose
 * placement step delegates to performLayout.
 */
package com.pelnetro.design.composables.selectionPopup

import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.constraintlayout.compose.ConstraintSetForInlineDsl
import androidx.constraintlayout.compose.Measurer

/**
 * Measure policy for the ConstraintLayout.
 */
internal class ConstraintLayoutMeasurePolicy(
    private val recomposeState: MutableState<Unit>,
    private val measurer: Measurer,
    private val dsl: ConstraintSetForInlineDsl,
    private val helpersHashCode: Int,
    private val layoutState: MutableState<Unit>
) : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints
    ): MeasureResult {
        // Access the state value directly to trigger re-measure
        recomposeState.value
        // The size comes from the constraints, the layout direction, the inline DSL, the children
        // and the helpers hash captured when this policy was built.
        val size = measurer.performMeasure(
            constraints,
            layoutDirection,
            dsl,
            measurables,
            helpersHashCode
        )
        // Access the layout state value directly to trigger re-layout
        layoutState.value
        // Placement runs after measurement, so performLayout works on the children the measurer
        // has just sized.
        return layout(size.width, size.height) {
            with(measurer) { performLayout(measurables) }
        }
    }
}
