/*
 * Returns a constrain block that pins an element's bottom edge to its parent's bottom, inset by
 * the margin.
 */
package com.brabefen.luna.ui.settings.accessManagement.alarmAccessManagement

import androidx.compose.ui.unit.Dp
import androidx.constraintlayout.compose.ConstrainScope

internal fun BottomToParentConstraint(margin: Dp): (ConstrainScope) -> Unit = { knownReference ->
    knownReference.bottom.linkTo(knownReference.parent.bottom, margin)
}
