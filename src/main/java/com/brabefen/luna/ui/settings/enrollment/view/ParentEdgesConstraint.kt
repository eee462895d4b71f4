/*
 * Constraint lambda that links a reference's top, start and end to the same edges of its parent,
 * leaving its bottom unconstrained.
 */
package com.brabefen.luna.ui.settings.enrollment.view

import androidx.constraintlayout.compose.ConstrainScope

object ParentEdgesConstraint : (ConstrainScope) -> Unit {
    fun constrainParentEdges(scope: ConstrainScope) {
        scope.top.linkTo(scope.parent.top)
        scope.start.linkTo(scope.parent.start)
        scope.end.linkTo(scope.parent.end)
    }

    /**
     * Delegates to constrainParentEdges so the object itself can be passed where constrainAs
     * expects a lambda.
     */
    override fun invoke(scope: ConstrainScope) {
        constrainParentEdges(scope)
    }
}
