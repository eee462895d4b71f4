/*
 * Places a composable so its start edge meets a reference's end edge and their bottoms align, for
 * use as a constrainAs block.
 */
package com.brabefen.luna.settings.subscriptions.ui

import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

internal class AnchorToReferenceConstraint(
    private val reference: ConstrainedLayoutReference
) : (ConstrainScope) -> Unit {
    override fun invoke(constrainScope: ConstrainScope) {
        with(constrainScope) {
            start.linkTo(reference.end)
            bottom.linkTo(reference.bottom)
        }
    }
}
