/*
 * Serves as a ConstraintLayout constrainAs block that places an element between the parent's top
 * and the top of the given reference.
 */
package com.brabefen.luna.ui.common.universal.location

import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference
import androidx.constraintlayout.compose.Dimension

internal class ButtonTopConstraintBlock(
    private val reference: ConstrainedLayoutReference,
) : (ConstrainScope) -> Unit {
    override fun invoke(constrainAs: ConstrainScope) {
        with(constrainAs) {
            top.linkTo(parent.top)
            bottom.linkTo(reference.top)
            // The height becomes the space between the two links rather than the content's own
            // height.
            height = Dimension.fillToConstraints
        }
    }
}
