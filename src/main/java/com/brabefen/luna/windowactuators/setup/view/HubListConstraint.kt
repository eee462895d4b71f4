/*
 * Constraint lambda that spans a composable from the parent's top down to the top of the given
 * list reference, and from parent start to end.
 */
package com.brabefen.luna.windowactuators.setup.view

import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference
import androidx.constraintlayout.compose.Dimension

class HubListConstraint(private val listReference: ConstrainedLayoutReference) : (ConstrainScope) -> Unit {

    override fun invoke(scope: ConstrainScope) {
        with(scope) {
            top.linkTo(parent.top)
            start.linkTo(parent.start)
            end.linkTo(parent.end)
            bottom.linkTo(listReference.top)
            // The height fills the gap between those two vertical links.
            height = Dimension.fillToConstraints
        }
    }
}
