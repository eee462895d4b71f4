package com.brabefen.luna.ui.main.keychain.emptyhouse

import androidx.constraintlayout.compose.ConstrainScope

/**
 * A class responsible for applying constraints to the footer button
 */
object FooterConstraints : (ConstrainScope) -> Unit {

    override fun invoke(scope: ConstrainScope) {
        scope.applyFooterConstraints()
    }

    //region ConstraintSet to footer button
    private fun ConstrainScope.applyFooterConstraints() {
        // The footer is pinned to the parent bottom and centered horizontally. It keeps its own
        // height.
        bottom.linkTo(parent.bottom)
        start.linkTo(parent.start)
        end.linkTo(parent.end)
    }
    //endregion
}
