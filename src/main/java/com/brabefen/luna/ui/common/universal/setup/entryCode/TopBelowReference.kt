/*
 * Constraint block for constrainAs that places the element's top edge right below the given
 * reference's bottom, with the default zero margin.
 */
package com.brabefen.luna.ui.common.universal.setup.entryCode

import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

class TopBelowReference(private val reference: ConstrainedLayoutReference): Function1<ConstrainScope, Unit> {
	override fun invoke(scope: ConstrainScope) {
		scope.top.linkTo(reference.bottom)
	}
}
