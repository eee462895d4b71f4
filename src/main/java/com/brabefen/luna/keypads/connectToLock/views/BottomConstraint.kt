/*
 * Pins a composable to the parent's bottom edge and centers it horizontally by linking its start
 * and end to the parent's edges.
 */
package com.brabefen.luna.keypads.connectToLock.views

import androidx.constraintlayout.compose.ConstrainScope

object BottomConstraint : (ConstrainScope) -> Unit {
    override fun invoke(scope: ConstrainScope) = scope.constrainBottom()
    fun ConstrainScope.constrainBottom() {
        bottom.linkTo(parent.bottom)
        start.linkTo(parent.start)
        end.linkTo(parent.end)
    }
}
