/*
 * Constraint block for constrainAs that pins the element's top edge to the parent's top.
 */
package com.brabefen.luna.ui.common.universal.setup.entryCode

import androidx.constraintlayout.compose.ConstrainScope

object ConstrainTopToParentTop: Function1<ConstrainScope, Unit> {
	override fun invoke(scope: ConstrainScope) {
		scope.top.linkTo(scope.parent.top)
	}
}
