package com.brabefen.luna.windowactuators.settings.view

import androidx.constraintlayout.compose.ConstrainScope

/**
 * This file represents the set of constraints used by a composable as part of a constraint layout.
 */
internal object TopStartEndConstraints: (ConstrainScope) -> Unit {
    /**
     * Bottom stays unlinked, so the composable hangs from the parent's top edge between its start
     * and end.
     */
    override fun invoke(scope: ConstrainScope) {
        with(scope) {
            top.linkTo(parent.top)
            start.linkTo(parent.start)
            end.linkTo(parent.end)
        }
    }
}
