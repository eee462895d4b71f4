/*
 * Returns a constraint lambda placing the composable across the parent's width, between the
 * parent's top and the given reference's top.
 */
package com.brabefen.luna.ui.settings

import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

fun ConstrainBelowReference(reference: ConstrainedLayoutReference): ConstrainScope.() -> Unit {
    return {
        top.linkTo(parent.top)
        start.linkTo(parent.start)
        end.linkTo(parent.end)
        bottom.linkTo(reference.top)
    }
}
