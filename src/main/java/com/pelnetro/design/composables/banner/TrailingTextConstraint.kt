package com.pelnetro.design.composables.banner

import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference
import androidx.constraintlayout.compose.Dimension

/**
 * Text placed right after previousRef, with its end depending on whether a trailing element
 * exists.
 */
internal class TrailingTextConstraint(
    private val previousRef: ConstrainedLayoutReference,
    private val hasTrailing: Boolean,
    private val nextRef: ConstrainedLayoutReference,
) : (ConstrainScope) -> Unit {
    override fun invoke(scope: ConstrainScope) {
        with(scope) {
            start.linkTo(previousRef.end)
            top.linkTo(parent.top, margin = edgeMargin)
            if (hasTrailing) {
                // Stops at the trailing element so the two never overlap.
                end.linkTo(nextRef.start)
            } else {
                // With nothing trailing, the text runs to the parent end, inset by edgeMargin.
                end.linkTo(parent.end, margin = edgeMargin)
            }
            // Width is the gap between the linked start and end, so long text wraps instead of
            // spilling past them.
            width = Dimension.fillToConstraints
        }
    }
}
