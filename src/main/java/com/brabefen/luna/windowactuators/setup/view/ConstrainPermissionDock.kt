/*
 * Anchors a composable to the parent's bottom edge and ties its start and end to the parent's
 * start and end, centering it horizontally.
 */
package com.brabefen.luna.windowactuators.setup.view

import androidx.constraintlayout.compose.ConstrainScope

internal object ConstrainPermissionDock {
    fun constrainPermissionDock(constrainScope: ConstrainScope) {
        constrainScope.bottom.linkTo(constrainScope.parent.bottom)
        constrainScope.start.linkTo(constrainScope.parent.start)
        constrainScope.end.linkTo(constrainScope.parent.end)
    }
}
