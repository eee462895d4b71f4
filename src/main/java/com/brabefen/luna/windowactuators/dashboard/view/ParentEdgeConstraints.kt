/*
 * Links a composable's bottom, start and end edges to its ConstraintLayout parent, leaving the top
 * free. The element therefore sits at the parent's bottom edge, centred horizontally.
 */
package com.brabefen.luna.windowactuators.dashboard.view

import androidx.constraintlayout.compose.ConstrainScope

object ParentEdgeConstraints {
    fun constrain(
        constrainScope: ConstrainScope
    ) {
        constrainScope.apply {
            bottom.linkTo(parent.bottom)
            start.linkTo(parent.start)
            end.linkTo(parent.end)
        }
    }
}
