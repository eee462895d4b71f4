/*
 * Pins the list across the parent's width and between the parent's top and the given reference's
 * top, leaving offset between them.
 */
package com.brabefen.luna.ui.main.keychain.emptyhouse

import androidx.compose.ui.unit.Dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference
import androidx.constraintlayout.compose.Dimension

/**
 * A class responsible for applying constraints to the LazyColumn list
 */
class ListConstraints(
    private val reference: ConstrainedLayoutReference,
    private val offset: Dp
) : (ConstrainScope) -> Unit {

    override fun invoke(scope: ConstrainScope) {
        scope.applyListConstraints()
    }

    //region ConstraintSet to LazyColumn
    private fun ConstrainScope.applyListConstraints() {
        start.linkTo(parent.start)
        end.linkTo(parent.end)

        top.linkTo(parent.top)
        bottom.linkTo(reference.top, margin = offset)
        // Height follows the two vertical links, so the list ends offset above the reference
        // instead of overlapping it.
        height = Dimension.fillToConstraints
    }
    //endregion
}
