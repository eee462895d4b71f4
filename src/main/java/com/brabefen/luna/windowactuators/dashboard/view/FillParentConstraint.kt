/*
 * Links each of a composable's four edges to the matching parent edge in a ConstraintLayout; the
 * object holds no state, so one instance serves all callers.
 */
package com.brabefen.luna.windowactuators.dashboard.view

import androidx.constraintlayout.compose.ConstrainScope

internal object FillParentConstraint : (ConstrainScope) -> Unit {
    override operator fun invoke(scope: ConstrainScope) {
        val parent = scope.parent
        scope.top.linkTo(anchor = parent.top)
        scope.bottom.linkTo(anchor = parent.bottom)
        scope.start.linkTo(anchor = parent.start)
        scope.end.linkTo(anchor = parent.end)
    }
}
