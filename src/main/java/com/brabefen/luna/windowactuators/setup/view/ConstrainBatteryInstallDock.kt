/*
 * Docks a constrained composable to its parent's bottom edge and centers it horizontally by
 * linking both its start and end edges to the parent's.
 */
package com.brabefen.luna.windowactuators.setup.view

import androidx.constraintlayout.compose.ConstrainScope

internal object ConstrainBatteryInstallDock {
    fun constrainBatteryInstallDock(constrainScope: ConstrainScope) {
        constrainScope.bottom.linkTo(constrainScope.parent.bottom)
        constrainScope.start.linkTo(constrainScope.parent.start)
        constrainScope.end.linkTo(constrainScope.parent.end)
    }
}
