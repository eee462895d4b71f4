/*
 * Constrains a composable to fill the vertical space from the parent's top down to the top of the
 * referenced element, centred horizontally.
 */
package com.brabefen.luna.windowactuators.ota.view

import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference
import androidx.constraintlayout.compose.Dimension

internal class WaOtaFailedTextConstraint(
    private val reference: ConstrainedLayoutReference
) : (ConstrainScope) -> Unit {
    override fun invoke(constrainScope: ConstrainScope) {
        constrainTextBetweenParentAndReference(constrainScope)
    }

    private fun constrainTextBetweenParentAndReference(constrainScope: ConstrainScope) {
        constrainScope.apply {
            centerHorizontallyTo(parent)
            top.linkTo(parent.top)
            bottom.linkTo(reference.top)
            // fillToConstraints sets the height to the gap between the two links, so the element
            // grows or shrinks as the referenced element moves.
            height = Dimension.fillToConstraints
        }
    }
}
