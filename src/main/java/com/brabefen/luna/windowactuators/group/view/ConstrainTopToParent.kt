/*
 * Constraint block that anchors only the top edge to the parent and sets no horizontal links.
 */
package com.brabefen.luna.windowactuators.group.view

import androidx.constraintlayout.compose.ConstrainScope

internal object ConstrainTopToParent : (ConstrainScope) -> Unit {
    override fun invoke(scope: ConstrainScope) {
        scope.top.linkTo(scope.parent.top)
    }
}
