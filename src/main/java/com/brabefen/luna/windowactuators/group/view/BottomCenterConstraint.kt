/*
 * Pins a composable's bottom edge to its parent's bottom and links its start and end to the
 * parent's, centring it horizontally; usable wherever a ConstrainScope lambda is expected.
 */
package com.brabefen.luna.windowactuators.group.view

import androidx.constraintlayout.compose.ConstrainScope

object BottomCenterConstraint: (ConstrainScope) -> Unit{
    override fun invoke(scope: ConstrainScope) {
        applyConstraints(scope)
    }

    fun applyConstraints(scope: ConstrainScope){
        scope.bottom.linkTo(anchor = scope.parent.bottom)
        scope.start.linkTo(anchor = scope.parent.start)
        scope.end.linkTo(anchor = scope.parent.end)
    }
}
