/*
 * Measures and places the children of a ConstraintLayout by delegating both steps to a Measurer.
 * The two state reads put measurement under snapshot observation, so any write to either state
 * triggers a new measure pass. The Measurer works out the layout size from the constraint set and
 * the flags, then places the measurables.
 */
package com.brabefen.luna.onboard.forgotpwd.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.constraintlayout.compose.ConstraintSetForInlineDsl
import androidx.constraintlayout.compose.Measurer

internal class ConstraintLayoutMeasurePolicy(
    private val observedState: MutableState<Unit>,
    private val measurer: Measurer,
    private val constraintSet: ConstraintSetForInlineDsl,
    private val layoutFlags: Int,
    private val layoutReadState: MutableState<Unit>
) : MeasurePolicy {

    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints
    ): MeasureResult {
        // The value is discarded, but reading it here registers the state, so a write to it, such
        // as the content's recompose trigger, invalidates this measurement.
        observedState.value
        val layoutSize = measurer.performMeasure(
            constraints,
            layoutDirection,
            constraintSet,
            measurables,
            layoutFlags
        )
        // The value is discarded, but the read subscribes this pass to the second state as well.
        layoutReadState.value
        return layout(layoutSize.width, layoutSize.height) {
            with(measurer) {
                // Placement runs inside the layout block and uses the results of the
                // performMeasure call above, so it must follow that call.
                performLayout(measurables)
            }
        }
    }
}
