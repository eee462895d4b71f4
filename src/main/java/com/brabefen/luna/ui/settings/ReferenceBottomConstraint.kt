/*
 * Constraint lambda that places a composable's top edge directly below the bottom edge of the
 * reference it is given, for use with constrainAs.
 */
package com.brabefen.luna.ui.settings

import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

internal class ReferenceBottomConstraint(private val reference: ConstrainedLayoutReference) : (ConstrainScope) -> Unit {

    override fun invoke(scope: ConstrainScope) {
        with(scope) {
            top.linkTo(reference.bottom)
        }
    }
}
