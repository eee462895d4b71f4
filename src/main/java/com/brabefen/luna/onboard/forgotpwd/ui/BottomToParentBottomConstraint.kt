/*
 * Reusable constraint block that pins a composable's bottom edge to its parent's bottom edge in a
 * ConstraintLayout.
 */
package com.brabefen.luna.onboard.forgotpwd.ui

import androidx.constraintlayout.compose.ConstrainScope

object BottomToParentBottomConstraint : Function1<ConstrainScope, Unit> {
    override fun invoke(constrainAs: ConstrainScope) {
        // With no margin given, the edges sit flush.
        constrainAs.bottom.linkTo(constrainAs.parent.bottom)
    }
}
