/*
 * Returns a constrain block that aligns an element to the parent's start and places its top below
 * the given reference's bottom, separated by the margin.
 */
package com.brabefen.luna.ui.settings.accessManagement.alarmAccessManagement

import androidx.compose.ui.unit.Dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

fun TopBelowConstraint(reference: ConstrainedLayoutReference, margin: Dp): (ConstrainScope) -> Unit = { knownReference ->
    knownReference.apply {
        start.linkTo(parent.start)
        top.linkTo(reference.bottom, margin)
    }
}
