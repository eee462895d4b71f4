/*
 * Adds a constraint that places a layout reference's top edge at the bottom edge of the anchor
 * reference given at construction, which stacks it directly below the anchor.
 */
package com.brabefen.luna.ui.common.universal.setup.entryCode

import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

class TopToReferenceBottomConstraint(
    private val anchorReference: ConstrainedLayoutReference
) : (ConstrainScope) -> Unit {
    override fun invoke(constrainAs: ConstrainScope) {
        with(constrainAs) {
            top.linkTo(anchorReference.bottom)
        }
    }
}
