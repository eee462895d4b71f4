/*
 * Applies the same constraint as TopBelowReference: it links the element's top edge to the given
 * reference's bottom, with no margin.
 */
package com.brabefen.luna.ui.common.universal.setup.entryCode

import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

class TopBelowReferenceAlt(private val reference: ConstrainedLayoutReference):
	Function1<ConstrainScope, Unit> {
	override fun invoke(scope: ConstrainScope) {
		scope.top.linkTo(reference.bottom)
	}
}
