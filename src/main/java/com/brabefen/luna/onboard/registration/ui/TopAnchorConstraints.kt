/*
 * Constraint lambda that pins an item to the parent's top with the given margin and centres it
 * horizontally, leaving its bottom edge unconstrained.
 */
package com.brabefen.luna.onboard.registration.ui

import androidx.compose.ui.unit.Dp
import androidx.constraintlayout.compose.ConstrainScope

class TopAnchorConstraints(private val margin: Dp) : (ConstrainScope) -> Unit {
    override fun invoke(scope: ConstrainScope) {
        scope.constrain()
    }

    fun ConstrainScope.constrain() {
        top.linkTo(parent.top, margin = margin)
        start.linkTo(parent.start)
        end.linkTo(parent.end)
    }
}
