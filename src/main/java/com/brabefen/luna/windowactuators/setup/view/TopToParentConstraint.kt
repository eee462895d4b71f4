/*
 * Constraint lambda that links only a composable's top edge to its parent's top and leaves
 * horizontal placement unconstrained.
 */
package com.brabefen.luna.windowactuators.setup.view

import androidx.constraintlayout.compose.ConstrainScope

class TopToParentConstraint private constructor() : (ConstrainScope) -> Unit {

    override fun invoke(scope: ConstrainScope) {
        with(scope) {
            top.linkTo(parent.top)
        }
    }

    companion object {
        val instance = TopToParentConstraint()
    }
}
