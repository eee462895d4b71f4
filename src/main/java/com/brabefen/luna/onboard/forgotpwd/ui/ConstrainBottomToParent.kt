/*
 * Constraint block for Compose ConstraintLayout that links a composable's bottom edge to its
 * parent's bottom with no margin.
 */
package com.brabefen.luna.onboard.forgotpwd.ui

import androidx.constraintlayout.compose.ConstrainScope

internal object ConstrainBottomToParent : (ConstrainScope) -> Unit {
    override fun invoke(scope: ConstrainScope) {
        scope.constrainBottom()
    }

    private fun ConstrainScope.constrainBottom() {
        bottom.linkTo(parent.bottom)
    }

}
