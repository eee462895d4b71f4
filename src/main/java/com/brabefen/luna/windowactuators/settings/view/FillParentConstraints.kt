package com.brabefen.luna.windowactuators.settings.view

import androidx.constraintlayout.compose.ConstrainScope

/**
 * This file represents the set of constraints used by a composable as part of a constraint layout.
 */
internal object FillParentConstraints: (ConstrainScope) -> Unit {
    /**
     * Pins all four edges to the parent, so the composable is laid out against the whole
     * container.
     */
    override fun invoke(scope: ConstrainScope) {
        with(scope) {
            top.linkTo(parent.top)
            start.linkTo(parent.start)
            end.linkTo(parent.end)
            bottom.linkTo(parent.bottom)
        }
    }
}
