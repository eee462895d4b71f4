/*
 * Supplies a constraint lambda for Compose ConstraintLayout: invoking it runs constrain(), which
 * places the item below the reference, centred horizontally in the parent, with the margin kept
 * above the parent's bottom.
 */
package com.brabefen.luna.onboard.registration.ui

import androidx.compose.ui.unit.Dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

class BottomAnchorConstraints(
    private val reference: ConstrainedLayoutReference,
    private val margin: Dp,
) : (ConstrainScope) -> Unit {
    override fun invoke(scope: ConstrainScope) {
        scope.constrain()
    }

    fun ConstrainScope.constrain() {
        top.linkTo(reference.bottom)
        bottom.linkTo(parent.bottom, margin = margin)
        start.linkTo(parent.start)
        end.linkTo(parent.end)
    }
}
