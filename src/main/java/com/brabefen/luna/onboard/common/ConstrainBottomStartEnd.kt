/*
 * Anchors a constrained element to the parent's bottom, start and end, leaving its top free.
 */
package com.brabefen.luna.onboard.common

import androidx.constraintlayout.compose.ConstrainScope

internal object ConstrainBottomStartEnd : (ConstrainScope) -> Unit {
    override fun invoke(constrainAs: ConstrainScope) {
        applyBottomStartEndConstraints(constrainAs)
    }

    fun applyBottomStartEndConstraints(constrainAs: ConstrainScope) = with(constrainAs) {
        // Linking both start and end to the parent centres the element horizontally.
        bottom.linkTo(parent.bottom)
        start.linkTo(parent.start)
        end.linkTo(parent.end)
    }
}
