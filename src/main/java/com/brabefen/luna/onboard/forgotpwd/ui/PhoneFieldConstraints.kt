/*
 * Constraint block that places a composable a margin below the parent's top and ends its bottom at
 * the referenced element's top.
 */
package com.brabefen.luna.onboard.forgotpwd.ui

import androidx.compose.ui.unit.Dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference
import androidx.constraintlayout.compose.Dimension

internal class PhoneFieldConstraints(
    private val topMargin: Dp,
    private val reference: ConstrainedLayoutReference
) : (ConstrainScope) -> Unit {
    override fun invoke(scope: ConstrainScope) {
        scope.constrain()
    }

    private fun ConstrainScope.constrain() {
        top.linkTo(parent.top, topMargin)
        bottom.linkTo(reference.top)
        // Height fills the whole span between the two linked edges.
        height = Dimension.fillToConstraints
    }

}
