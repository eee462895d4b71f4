/*
 * A constraint block that pins only a composable's top edge to the parent's top edge.
 */
package com.brabefen.luna.ui.common.universal.location

import androidx.constraintlayout.compose.ConstrainScope

internal object ConstrainTopToParentTop : (ConstrainScope) -> Unit {
    override fun invoke(scope: ConstrainScope) { scope.top.linkTo(scope.parent.top) }
}
