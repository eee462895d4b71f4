/*
 * Places already measured children through the Measurer, packaged as a standalone function over a
 * placement scope so it can be passed wherever such a lambda is expected.
 */
package com.brabefen.luna.onboard.third.party.ui

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.Placeable
import androidx.constraintlayout.compose.Measurer

internal class ConstraintPlacementLambda(
    private val measurer: Measurer,
    private val measurables: List<Measurable>
) : Function1<Placeable.PlacementScope, Unit> {
        override fun invoke(scope: Placeable.PlacementScope) {
            with(measurer) { scope.performLayout(measurables) }
        }
    }
