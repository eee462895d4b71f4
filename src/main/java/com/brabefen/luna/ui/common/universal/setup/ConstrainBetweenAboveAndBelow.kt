/*
 * Makes an element stretch vertically between two siblings: its top sits margin below above's
 * bottom, and its bottom meets below's top.
 */
package com.brabefen.luna.ui.common.universal.setup

import androidx.compose.ui.unit.Dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference
import androidx.constraintlayout.compose.Dimension

class ConstrainBetweenAboveAndBelow(
    private val above: ConstrainedLayoutReference,
    private val margin: Dp,
    private val below: ConstrainedLayoutReference
) : (ConstrainScope) -> Unit {
    override fun invoke(constrainAs: ConstrainScope) {
        with(constrainAs) {
            top.linkTo(above.bottom, margin)
            bottom.linkTo(below.top)
            // With fillToConstraints the height equals the gap; for example, above ending at
            // 100dp, a 16dp margin and below starting at 400dp give 284dp.
            height = Dimension.fillToConstraints
        }
    }
}
