/*
 * Measures and places the constraint layout's children by delegating to one Measurer. The layout
 * size comes from performMeasure, and the placement step reuses that same measurer.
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

/**
 * MeasurePolicy of the ConstraintLayout in ForgotMyPwdEnterPhoneStatelessScreen.
 */
internal class PhoneScreenMeasurePolicy(
    private val beforeMeasure: MutableState<Unit>,
    private val measurer: Measurer,
    private val constraintSet: ConstraintSetForInlineDsl,
    private val revision: Int,
    private val afterMeasure: MutableState<Unit>,
) : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        // Reading the value without using it subscribes this measure pass to the state, so writes
        // to it cause a new measurement.
        beforeMeasure.value
        val layoutSize = measurer.performMeasure(
            constraints, layoutDirection, constraintSet,
            measurables, revision
        )
        afterMeasure.value
        // The reported size is exactly what the measurer computed.
        return layout(layoutSize.width, layoutSize.height, placementBlock = PhoneScreenPlacement(measurer, measurables))
    }
}
