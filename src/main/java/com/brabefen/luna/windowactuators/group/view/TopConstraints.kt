/*
 * Anchors a composable to its parent's top, start and end edges.
 */
package com.brabefen.luna.windowactuators.group.view

import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.Dimension

object TopConstraints {

    fun constrain(scope: ConstrainScope) {
        scope.top.linkTo(scope.parent.top)
        scope.start.linkTo(scope.parent.start)
        scope.end.linkTo(scope.parent.end)
        // The height follows the vertical constraints on this scope rather than the size of the
        // content.
        scope.height = Dimension.fillToConstraints
    }
}
