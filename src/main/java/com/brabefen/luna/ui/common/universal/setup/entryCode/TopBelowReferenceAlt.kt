package com.brabefen.luna.ui.common.universal.setup.entryCode

import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

/**
 * Same linkage as TopBelowReference. Here it places the serial text directly below the code.
 */
class TopBelowReferenceAlt(private val another_bottom: ConstrainedLayoutReference):
	Function1<ConstrainScope, Unit> {
	override fun invoke(p1: ConstrainScope) {
		p1.top.linkTo(another_bottom.bottom)
	}
}
