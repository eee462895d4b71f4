/*
 * Constraint block that links the constrained element's bottom edge to its parent's bottom edge.
 */
package com.brabefen.luna.ui.settings.enrollment.view

import androidx.constraintlayout.compose.ConstrainScope

internal object ConstrainBottomToParentBottom : Function1<ConstrainScope, Unit> {

    override fun invoke(scope: ConstrainScope) {
        scope.bottom.linkTo(scope.parent.bottom)
    }
}
