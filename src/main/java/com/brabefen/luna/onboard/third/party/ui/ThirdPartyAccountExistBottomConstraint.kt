/*
 * Constraint block for constrainAs that centers a child horizontally in its parent and pins its
 * bottom to the parent's bottom, offset by bottomMargin.
 */
package com.brabefen.luna.onboard.third.party.ui

import androidx.compose.ui.unit.Dp
import androidx.constraintlayout.compose.ConstrainScope

class ThirdPartyAccountExistBottomConstraint(val bottomMargin: Dp): (ConstrainScope) -> Unit {
    override fun invoke(scope: ConstrainScope) {
        with(scope) {
            start.linkTo(parent.start)
            end.linkTo(parent.end)
            bottom.linkTo(parent.bottom, margin = bottomMargin)
        }
    }
}
