package com.brabefen.luna.ui.common

import androidx.constraintlayout.compose.ConstrainScope

/** Pins the bottom of a constrained element to the bottom of its parent. */
object BottomToParentConstraint : Function1<ConstrainScope, Unit> {
    private fun constrainBottomToParent(scope: ConstrainScope) {
        scope.bottom.linkTo(scope.parent.bottom)
    }

    /**
     * Lets this object be passed straight to constrainAs as its constraint block.
     */
    override fun invoke(scope: ConstrainScope) {
        constrainBottomToParent(scope)
    }

}
