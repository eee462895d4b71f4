/*
 * Pins a composable to its parent's bottom edge and centres it horizontally between the parent's
 * start and end.
 */
package com.brabefen.luna.windowactuators.group.view

import androidx.constraintlayout.compose.ConstrainScope

object BottomConstraints {

    fun constrain(scope: ConstrainScope) {
        scope.bottom.linkTo(scope.parent.bottom)
        scope.start.linkTo(scope.parent.start)
        scope.end.linkTo(scope.parent.end)
    }
}
