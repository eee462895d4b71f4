package com.brabefen.luna.ui.settings.enrollment.view

import androidx.constraintlayout.compose.ConstrainScope

/**
 * Pins top, start and end to the parent. The bottom is left unconstrained.
 */
object ParentEdgesConstraint : (ConstrainScope) -> Unit {
    fun constrainParentEdges(constrainAs: ConstrainScope) {
        constrainAs.top.linkTo(constrainAs.parent.top)
        constrainAs.start.linkTo(constrainAs.parent.start)
        constrainAs.end.linkTo(constrainAs.parent.end)
    }

    override fun invoke(constrainAs: ConstrainScope) {
        constrainParentEdges(constrainAs)
    }
}
