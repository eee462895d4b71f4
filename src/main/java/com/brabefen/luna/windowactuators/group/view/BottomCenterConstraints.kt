/*
 * Reusable ConstraintLayout constraints that pin a composable to the parent's bottom, centred
 * horizontally by linking both start and end.
 */
package com.brabefen.luna.windowactuators.group.view

import androidx.constraintlayout.compose.ConstrainScope

object BottomCenterConstraints : (ConstrainScope) -> Unit {
    override fun invoke(constrainScope: ConstrainScope) = with(constrainScope) {
        bottom.linkTo(parent.bottom)
        start.linkTo(parent.start)
        end.linkTo(parent.end)
    }
}
