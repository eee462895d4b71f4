/*
 * Constraint lambda that pins a composable to its parent's bottom edge and centers it horizontally
 * between the parent's start and end.
 */
package com.brabefen.luna.windowactuators.setup.view

import androidx.constraintlayout.compose.ConstrainScope

class BottomStartEndConstraint private constructor() : (ConstrainScope) -> Unit {

    override fun invoke(scope: ConstrainScope) {
        with(scope) {
            bottom.linkTo(parent.bottom)
            start.linkTo(parent.start)
            end.linkTo(parent.end)
        }
    }

    companion object {
        /**
         * This is the only instance, because the constructor is private.
         */
        val instance = BottomStartEndConstraint()
    }
}
