/*
 * Builds the constrainAs block for text between a leading item and either a trailing icon or the
 * parent's end, edgeMargin below the top.
 */
package com.pelnetro.design.composables.banner

import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference
import androidx.constraintlayout.compose.Dimension

/**
 * Text placed right after leadingItemRef, with its end depending on whether a trailing element
 * exists.
 */
internal class TrailingTextConstraint(
    private val leadingItemRef: ConstrainedLayoutReference,
    private val hasTrailingIcon: Boolean,
    private val trailingIconRef: ConstrainedLayoutReference,
) : (ConstrainScope) -> Unit {
    override fun invoke(scope: ConstrainScope) {
        with(scope) {
            // The text starts with no gap right after the leading item.
            start.linkTo(leadingItemRef.end)
            top.linkTo(parent.top, margin = edgeMargin)
            if (hasTrailingIcon) {
                end.linkTo(trailingIconRef.start)
            } else {
                end.linkTo(parent.end, margin = edgeMargin)
            }
            // The width becomes the gap between the horizontal anchors. For example, a leading
            // item ending at 40 and a trailing icon starting at 260 give a width of 220.
            width = Dimension.fillToConstraints
        }
    }
}
