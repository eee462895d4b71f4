/*
 * A constraint block that pins a composable's bottom, start and end edges to the parent's matching
 * edges, leaving its top free.
 */
package com.brabefen.luna.ui.common.universal.location

import androidx.constraintlayout.compose.ConstrainScope

internal object ConstrainToParentEdges : (ConstrainScope) -> Unit {
    override fun invoke(scope: ConstrainScope) {
        scope.bottom.linkTo(scope.parent.bottom)
        scope.start.linkTo(scope.parent.start)
        scope.end.linkTo(scope.parent.end)
    }
}
