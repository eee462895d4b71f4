/*
 * Gives Compose ConstraintLayout a reusable constraint block that centers a layout in its parent;
 * invoke only delegates to centerToParent.
 */
package com.brabefen.luna.windowactuators.dashboard.view

import androidx.constraintlayout.compose.ConstrainScope

/**
 * Implements the function type itself, so an instance can be passed wherever a ConstrainScope
 * lambda is accepted.
 */
class CenterToParentConstraint : (ConstrainScope) -> Unit {

    override fun invoke(scope: ConstrainScope) {
        centerToParent(scope)
    }

    /**
     * Centers the constrained layout in its parent
     */
    private fun centerToParent(scope: ConstrainScope) {
        with(scope) {
            centerTo(parent)
        }
    }
}
