/*
 * Pins a composable to the parent's top edge and links its start and end to the parent's,
 * centering it horizontally.
 */
package com.brabefen.luna.windowactuators.setup.view

import androidx.constraintlayout.compose.ConstrainScope

internal object ConstrainTopStartEnd {
    fun constrainTopStartEnd(constrainScope: ConstrainScope) {
        constrainScope.top.linkTo(constrainScope.parent.top)
        constrainScope.start.linkTo(constrainScope.parent.start)
        constrainScope.end.linkTo(constrainScope.parent.end)
    }
}
