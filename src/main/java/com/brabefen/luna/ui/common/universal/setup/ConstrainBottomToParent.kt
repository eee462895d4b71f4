/*
 * Pins an element's bottom edge to its parent's bottom; BOTTOM_TO_PARENT is one shared instance,
 * which works because the class holds no state.
 */
package com.brabefen.luna.ui.common.universal.setup

import androidx.constraintlayout.compose.ConstrainScope

class ConstrainBottomToParent : (ConstrainScope) -> Unit {
    override fun invoke(constrainAs: ConstrainScope) {
        with(constrainAs) {
            bottom.linkTo(parent.bottom)
        }
    }

    companion object {
        val BOTTOM_TO_PARENT = ConstrainBottomToParent()
    }
}
