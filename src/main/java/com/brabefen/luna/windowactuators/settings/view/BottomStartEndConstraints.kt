package com.brabefen.luna.windowactuators.settings.view

import androidx.constraintlayout.compose.ConstrainScope

/**
 * This file represents the set of constraints used by a composable as part of a constraint layout.
 */
internal object BottomStartEndConstraints: (ConstrainScope) -> Unit {
    /**
     * Top stays unlinked, so the composable rests on the parent's bottom edge between its start
     * and end.
     */
    override fun invoke(scope: ConstrainScope) {
        with(scope) {
            bottom.linkTo(parent.bottom)
            start.linkTo(parent.start)
            end.linkTo(parent.end)
        }
    }
}
