/*
 * Reusable constraint block that places the constrained element's top edge directly below the
 * bottom edge of the stored reference.
 */
package com.brabefen.luna.ui.settings.enrollment.view

import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

internal class ConstrainTopToBottomAnchor(
    private val reference: ConstrainedLayoutReference
) : Function1<ConstrainScope, Unit> {

    override fun invoke(scope: ConstrainScope) {
        scope.top.linkTo(reference.bottom)
    }
}
