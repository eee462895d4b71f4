/*
 * Centers a composable horizontally and vertically in its parent, as a reusable constraint block
 * for constrainAs.
 */
package com.brabefen.luna.settings.subscriptions.ui

import androidx.constraintlayout.compose.ConstrainScope

internal object CenterInParentConstraint : (ConstrainScope) -> Unit {
    override fun invoke(constrainScope: ConstrainScope) {
        with(constrainScope) {
            centerHorizontallyTo(parent)
            centerVerticallyTo(parent)
        }
    }
}
