/*
 * Links a composable's bottom to the parent's bottom and its start and end to the parent's, so it
 * sits at the bottom, horizontally centered.
 */
package com.brabefen.luna.windowactuators.setup.view

import androidx.constraintlayout.compose.ConstrainScope

internal object ConstrainBottomStartEnd {
    fun constrainBottomStartEnd(constrainScope: ConstrainScope) {
        constrainScope.bottom.linkTo(constrainScope.parent.bottom)
        constrainScope.start.linkTo(constrainScope.parent.start)
        constrainScope.end.linkTo(constrainScope.parent.end)
    }
}
