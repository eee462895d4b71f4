/*
 * Pins a composable to the bottom of its ConstraintLayout parent and centres it horizontally; as a
 * singleton function object it can be passed straight to constrainAs.
 */
package com.brabefen.luna.windowactuators.ota.view

import androidx.constraintlayout.compose.ConstrainScope

internal object WaOtaFailedBottomConstraint : (ConstrainScope) -> Unit {
    override fun invoke(constrainScope: ConstrainScope) {
        constrainBottomToParent(constrainScope)
    }

    private fun constrainBottomToParent(constrainScope: ConstrainScope) {
        constrainScope.apply {
            bottom.linkTo(parent.bottom)
            // Linking both start and end to the parent centres the element rather than leaving it
            // at one edge.
            start.linkTo(parent.start)
            end.linkTo(parent.end)
        }
    }
}
