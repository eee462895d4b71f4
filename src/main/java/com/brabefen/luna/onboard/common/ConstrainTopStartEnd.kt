/*
 * Anchors a constrained element to the parent's top, start and end, leaving its bottom free.
 */
package com.brabefen.luna.onboard.common

import androidx.constraintlayout.compose.ConstrainScope

internal object ConstrainTopStartEnd : (ConstrainScope) -> Unit {
    override fun invoke(constrainAs: ConstrainScope) {
        applyTopStartEndConstraints(constrainAs)
    }

    fun applyTopStartEndConstraints(constrainAs: ConstrainScope) = with(constrainAs) {
        // Start and end are both linked to the parent, so the element is centred horizontally.
        top.linkTo(parent.top)
        start.linkTo(parent.start)
        end.linkTo(parent.end)
    }
}
