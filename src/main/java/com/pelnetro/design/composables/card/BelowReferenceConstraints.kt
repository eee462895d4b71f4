/*
 * Pins an element to the parent's start edge and just below a reference element, leaving a fixed
 * vertical gap between them.
 */
package com.pelnetro.design.composables.card

import androidx.compose.ui.unit.Dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

class BelowReferenceConstraints(
    private val reference: ConstrainedLayoutReference,
    private val spacing: Dp
) : (ConstrainScope) -> Unit {
    override fun invoke(scope: ConstrainScope) {
        with(scope) {
            start.linkTo(parent.start)
            top.linkTo(reference.bottom, spacing)
        }
    }
}
