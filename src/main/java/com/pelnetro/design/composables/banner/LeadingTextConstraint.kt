/*
 * Constrains leading text edgeMargin in from the parent's start and top. Its end is either the
 * trailing icon's start or edgeMargin before the parent's end.
 */
package com.pelnetro.design.composables.banner

import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference
import androidx.constraintlayout.compose.Dimension

internal class LeadingTextConstraint(
    private val hasTrailingIcon: Boolean,
    private val trailingIconRef: ConstrainedLayoutReference,
) : (ConstrainScope) -> Unit {
    override fun invoke(scope: ConstrainScope) {
        with(scope) {
            start.linkTo(parent.start, margin = edgeMargin)
            top.linkTo(parent.top, margin = edgeMargin)
            if (hasTrailingIcon) {
                // Ends at trailingIconRef's start so the following text keeps its space.
                end.linkTo(trailingIconRef.start)
            } else {
                end.linkTo(parent.end, margin = edgeMargin)
            }
            // fillToConstraints makes the width the span between the start and end anchors, so
            // long text wraps instead of overlapping. For example, with no icon, a 300-wide parent
            // and an edgeMargin of 16, the width is 268.
            width = Dimension.fillToConstraints
        }
    }
}
