/*
 * Pins a layout child to its parent's bottom, start and end edges, giving a row that spans the
 * parent's width along the bottom.
 */
package com.brabefen.luna.windowactuators.settings.view

import androidx.constraintlayout.compose.ConstrainScope

internal object BottomDockConstraint {

    fun constrainBottomDock(constrainScope: ConstrainScope) {
        constrainScope.bottom.linkTo(constrainScope.parent.bottom)
        constrainScope.start.linkTo(constrainScope.parent.start)
        constrainScope.end.linkTo(constrainScope.parent.end)
    }
}
