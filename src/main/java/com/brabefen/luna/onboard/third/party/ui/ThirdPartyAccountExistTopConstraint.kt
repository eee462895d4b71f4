/*
 * Constraint block that centers a child horizontally in its parent and pins its top to the
 * parent's top, offset by topMargin.
 */
package com.brabefen.luna.onboard.third.party.ui

import androidx.compose.ui.unit.Dp
import androidx.constraintlayout.compose.ConstrainScope

class ThirdPartyAccountExistTopConstraint(val topMargin: Dp): (ConstrainScope) -> Unit {
    override fun invoke(scope: ConstrainScope) {
        with(scope) {
            start.linkTo(parent.start)
            end.linkTo(parent.end)
            top.linkTo(parent.top, margin = topMargin)
        }
    }
}
